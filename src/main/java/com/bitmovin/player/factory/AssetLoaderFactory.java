/*
 * Dagger factory for AssetLoader, built from an Android AssetManager and a scope provider. get
 * resolves both providers at call time and hands them to newInstance, while create only wraps the
 * providers.
 */
package com.bitmovin.player.factory;

import android.content.res.AssetManager;

import com.bitmovin.player.base.internal.util.ScopeProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssetLoaderFactory implements Factory<AssetLoader> {
  private final Provider<AssetManager> assetManager;
  private final Provider<ScopeProvider> scopeProvider;

  public AssetLoaderFactory(Provider<AssetManager> assetManager, Provider<ScopeProvider> scopeProvider) {
    this.assetManager = assetManager;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AssetLoader get() {
    return newInstance(assetManager.get(), scopeProvider.get());
  }

  public static AssetLoaderFactory create(Provider<AssetManager> assetManager, Provider<ScopeProvider> scopeProvider) {
    return new AssetLoaderFactory(assetManager, scopeProvider);
  }

  /**
   * Callable directly with resolved values, skipping the providers.
   */
  public static AssetLoader newInstance(AssetManager assetManager, ScopeProvider scopeProvider) {
    return new AssetLoader(assetManager, scopeProvider);
  }
}
