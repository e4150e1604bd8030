// Stand-in for the player engine's internal logger (the engine is not served by any registry):
// writes to SLF4J.
package com.bitmovin.player.base.internal.logging

import org.slf4j.LoggerFactory

object InternalLogger {
    private val log = LoggerFactory.getLogger("BitmovinPlayer")

    @JvmStatic
    fun debug(message: String) = log.debug(message)

    @JvmStatic
    fun error(message: String) = log.error(message)
}
