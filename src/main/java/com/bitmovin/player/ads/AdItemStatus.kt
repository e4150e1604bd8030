/*
 * Lists the lifecycle states that an ad session can report.
 */
package com.bitmovin.player.ads

enum class AdItemStatus {
    NOT_LOADED,
    LOADING,
    LOADED,
    ERROR,
    DESTROYED
}
