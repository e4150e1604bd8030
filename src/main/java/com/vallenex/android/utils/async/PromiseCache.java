package com.vallenex.android.utils.async;

import androidx.collection.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Declares abstract cache of Promises. Cache is created by providing a size limit, which
 * determines maximum total size of the results that cache can store.
 * The cache distinguishes itself from regular LruCache in way it stores the promises first,
 * their results after.
 * Cache can be configured by implementing {@link #sizeOf} method which should define size
 * of each Promise's result in cache.
 *
 */
public abstract class PromiseCache<K,V> {

    private static final String TAG = "PromiseCache";

    private final LRU lru;

    private final String concreteClass;

    private final Map<K, Promise<V>> mentioned;
    private final Map<Promise<V>, K> mentionedReverse;

    private class LRU extends LruCache<K, Promise<V>> {

        LRU(int size) {
            super(size);
        }

        @Override
        protected int sizeOf(K key, Promise<V> promise) {
            Future<Object> future;
            synchronized (promise) {
                // LruCache calls sizeOf on put; a promise reaches the LRU only through
                // resultAppeared, after its result exists.
                if (!promise.isFullfilled()) {
                    throw new IllegalStateException("Can't calculate size of unfulfilled promise! Outer class: " + concreteClass);
                }
                future = promise.future;
            }
            try {
                V value = (V) future.get();
                return PromiseCache.this.sizeOf(value);
            } catch (Exception e) {
                throw new IllegalStateException("Unfullfilled promise", e);
            }
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, Promise<V> oldValue, Promise<V> newValue) {
            V value = null;
            try {
                // Failed or cancelled results give null to onEntryRemoved.
                value = (V) oldValue.future.get(); // result of the removed promise, if it has one
            } catch (Exception e) {
                // ok
            }
            // Eviction also drops the promise's result, so the next request recomputes it.
            oldValue.forgetResult(Promise.Amnesia.FULL);
            onEntryRemoved(key, value);
        }

    }

    /**
     * Creates new Promise for a cache with the given key
     * @param key key
     * @return Promise
     */
    protected abstract Promise<V> create(K key);

    /**
     * Return size of a promise's result
     *
     * @see LruCache#sizeOf(Object, Object)
     * @param value result of a promise
     * @return size of the result
     */
    protected abstract int sizeOf(V value);

    /**
     * Notifies when value associated with given key was removed
     * @param key key of entry
     * @param value value of entry
     */
    protected void onEntryRemoved(K key, V value) {
    }

    /**
     * Creates a new cache with a size limit. The limit must be greater than zero. Initially, cache
     * is empty, but can be populated on {@link #get} calls.
     * @param size maximum total size of the results
     */
    public PromiseCache(int size) {
        lru = new LRU(size);
        mentioned = new HashMap<K, Promise<V>>();
        mentionedReverse = new HashMap<Promise<V>, K>();
        concreteClass = getClass().getSimpleName();
    }

    /**
     * Obtains the Promise associated with key.
     * If key is not present in the cache, calls {@link #create} and creates a new promise which
     * will be used to compute the result.
     * @return promise associated with the key
     */
    public Promise<V> get(final K key) {
        // Checked outside the lock: LruCache synchronizes on its own.
        final Promise<V> existing = lru.get(key);
        if (existing != null) {
            return existing;
        }
        synchronized (mentioned) {
            Promise<V> promised = mentioned.get(key);
            if (promised != null) {
                return promised;
            }
            // create runs under the lock, so at most one promise exists per key; create must not
            // call back into this cache from another thread.
            promised = create(key);
            promised.setCache((PromiseCache<Object, V>) this);
            mentioned.put(key, promised);
            mentionedReverse.put(promised, key);
            return promised;
        }
    }

    /**
     * @return size of this cache
     */
    public int size() {
        return lru.size();
    }

    /**
     * Removes from the cache an entry associated with given key and detaches the Promise
     * created previously from this cache
     *
     * @param key key of entry
     */
    public void remove(final K key) {
        synchronized (mentioned) {
            // The LRU removal calls entryRemoved, which forgets the promise's result before it is
            // detached.
            lru.remove(key);
            Promise<V> p = mentioned.get(key);
            mentioned.remove(key);
            if (p != null) {
                mentionedReverse.remove(p);
                p.setCache(null);
            }
        }
    }

    /**
     * Clears the cache and calls {@link #onEntryRemoved} on each entry
     */
    public void evictAll() {
        lru.evictAll();
    }

    private K getKey(Promise<V> promise) {
        K key;
        synchronized (mentioned) {
            key = mentionedReverse.get(promise);
        }
        // Happens when a detached promise (after remove or invalidate) still reports to this
        // cache.
        if (key == null) {
            throw new IllegalArgumentException("Result notification from promise not belonging to this cache");
        }
        return key;
    }

    /**
     * Clears the cache and detaches all the Promises created by it from this cache.
     */
    public void invalidate() {
        // evictAll forgets each cached result before the promises are detached.
        lru.evictAll();
        // detach all mentioned promises too
        synchronized (mentioned) {
            for (Promise<V> promise : mentioned.values()) {
                promise.setCache(null);
            }
            mentioned.clear();
            mentionedReverse.clear();
        }
    }

    void resultAppeared(Promise<V> promise) {
        // Put replaces any earlier entry for the key, running entryRemoved on the old promise.
        lru.put(getKey(promise), promise);
    }

    void resultDisappeared(Promise<V> promise) {
        lru.remove(getKey(promise));
    }

    void resultAccessed(Promise<V> promise) {
        lru.get(getKey(promise));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PromiseCache[mentioned=");
        synchronized (mentioned) {
            sb.append(mentioned.size());
        }
        sb.append(",lru=").append(lru)
            .append(']');
        return sb.toString();
    }

}
