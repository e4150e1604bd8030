// Stand-in for the player engine's offline licence internals (the engine is not served by any registry),
// handing on to ExoPlayer where it does the work.
package com.bitmovin.player.cache

import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object CacheFactory {
    private val caches = mutableMapOf<String, Cache>()

    /** The download cache in [path], or null when nothing was downloaded there. */
    @Suppress("DEPRECATION")
    @Synchronized
    fun getCache(path: String): Cache? = if (!File(path).isDirectory) null else
        caches.getOrPut(path) { SimpleCache(File(path), NoOpCacheEvictor()) }
}
