/*
 * Singleton Dagger factory for Helper, which has no dependencies; get returns a new Helper on each
 * call.
 */
package com.bitmovin.player.factory;

import dagger.internal.Factory;

public final class HelperFactory implements Factory<Helper> {
  @Override
  public Helper get() {
    return newInstance();
  }

  public static HelperFactory getInstance() {
    return Holder.INSTANCE;
  }

  public static Helper newInstance() {
    return new Helper();
  }

  /**
   * Initialized lazily, on the first getInstance call.
   */
  private static final class Holder {
    private static final HelperFactory INSTANCE = new HelperFactory();
  }
}
