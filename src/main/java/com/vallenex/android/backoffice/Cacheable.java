/*
 * Defines an expiry check for cached data and a default based on
 * ItvEdgeManager.CACHE_EXPIRE_MILLIS, plus a parent type that can page results and invalidate
 * children.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.PagerPromise;

public interface Cacheable {
    Cacheable DEFAULT = new Cacheable() {
        @Override
        public boolean isExpired(long timestamp) {
            // A timestamp counts as expired once it is older than the expiry window before the
            // current time.
            return timestamp < System.currentTimeMillis() - ItvEdgeManager.CACHE_EXPIRE_MILLIS;
        }
    };

    boolean isExpired(long timestamp);

    interface Parent<T> extends Cacheable {
        PagerPromise<T> getPagingPromise();

        void invalidateChildren();
    }
}
