/*
 * Creates a new Timeline on every get() by resolving the stored ViewHolder provider and passing
 * its value to newInstance, which calls the Timeline constructor; create() and the constructor
 * only store the provider.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.store.ViewHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TimelineFactory implements Factory<Timeline> {
  private final Provider<ViewHolder> viewHolderProvider;

  public TimelineFactory(Provider<ViewHolder> viewHolderProvider) {
    this.viewHolderProvider = viewHolderProvider;
  }

  @Override
  public Timeline get() {
    return newInstance(viewHolderProvider.get());
  }

  public static TimelineFactory create(Provider<ViewHolder> viewHolderProvider) {
    return new TimelineFactory(viewHolderProvider);
  }

  public static Timeline newInstance(ViewHolder viewHolder) {
    return new Timeline(viewHolder);
  }
}
