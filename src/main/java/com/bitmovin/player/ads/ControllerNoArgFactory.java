/*
 * Dagger factory for DefaultScheduledAdItemManager, which needs no dependencies. get builds a new
 * manager on each call, while the factory itself is a lazily created singleton.
 */
package com.bitmovin.player.ads;

import dagger.internal.Factory;

public final class ControllerNoArgFactory implements Factory<DefaultScheduledAdItemManager> {
  @Override
  public DefaultScheduledAdItemManager get() {
    return newInstance();
  }

  public static ControllerNoArgFactory getInstance() {
    return Holder.INSTANCE;
  }

  public static DefaultScheduledAdItemManager newInstance() {
    return new DefaultScheduledAdItemManager();
  }

  /**
   * The JVM initializes this holder on the first getInstance call, creating the single factory
   * instance at that point.
   */
  private static final class Holder {
    private static final ControllerNoArgFactory INSTANCE = new ControllerNoArgFactory();
  }
}
