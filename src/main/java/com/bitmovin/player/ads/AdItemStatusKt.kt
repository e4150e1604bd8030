/*
 * Treats ERROR and DESTROYED as terminal, and every other status as non-terminal.
 */
package com.bitmovin.player.ads

fun AdItemStatus.isTerminal(): Boolean = this == AdItemStatus.ERROR || this == AdItemStatus.DESTROYED
