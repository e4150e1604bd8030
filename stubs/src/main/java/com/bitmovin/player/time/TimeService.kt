// Stand-in for the player engine's time service (the engine is not served by any registry).
package com.bitmovin.player.time

interface TimeService {
    val currentTime: Double
    val duration: Double
    val timeShift: Double
}
