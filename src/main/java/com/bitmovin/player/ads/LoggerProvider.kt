package com.bitmovin.player.ads

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Provides a lazily created logger.
 */
internal object LoggerProvider {

    /**
     * Created on first use; logs under the AdManager2 class name.
     */
    private val lazyLogger by lazy {
        LoggerFactory.getLogger(AdManager2::class.java)
    }

    /**
     * Get the Logger instance.
     *
     * @return Logger instance
     */
    fun getLogger(): Logger = lazyLogger
}
