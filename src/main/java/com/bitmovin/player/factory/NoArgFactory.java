/*
 * Singleton Dagger factory for PlayerComponent, which has no dependencies. Each get call
 * constructs a new component, while the factory instance itself is created once, on the first
 * getInstance call.
 */
package com.bitmovin.player.factory;

import dagger.internal.Factory;

public final class NoArgFactory implements Factory<PlayerComponent> {
  @Override
  public PlayerComponent get() {
    return newInstance();
  }

  public static NoArgFactory getInstance() {
    return Holder.INSTANCE;
  }

  public static PlayerComponent newInstance() {
    return new PlayerComponent();
  }

  private static final class Holder {
    private static final NoArgFactory INSTANCE = new NoArgFactory();
  }
}
