/*
 * Builds BufferController objects for Dagger from a SourceProvider and a BufferApi. get() resolves
 * both stored providers, source first, and passes them to newInstance, which calls the
 * constructor, so each get() makes a new BufferController.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.api.buffer.BufferApi;
import com.bitmovin.player.source.SourceProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BufferControllerFactory implements Factory<BufferController> {
  /**
   * Holds a Provider of SourceProvider; calling get() on it yields the SourceProvider that is
   * passed on to the controller.
   */
  private final Provider<SourceProvider> sourceProvider;

  private final Provider<BufferApi> bufferApiProvider;

  public BufferControllerFactory(Provider<SourceProvider> sourceProvider,
      Provider<BufferApi> bufferApiProvider) {
    this.sourceProvider = sourceProvider;
    this.bufferApiProvider = bufferApiProvider;
  }

  @Override
  public BufferController get() {
    return newInstance(sourceProvider.get(), bufferApiProvider.get());
  }

  public static BufferControllerFactory create(Provider<SourceProvider> sourceProvider,
      Provider<BufferApi> bufferApiProvider) {
    return new BufferControllerFactory(sourceProvider, bufferApiProvider);
  }

  public static BufferController newInstance(SourceProvider sourceProvider, BufferApi bufferApi) {
    return new BufferController(sourceProvider, bufferApi);
  }
}
