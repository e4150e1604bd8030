/*
 * Receives the old and new source on each switch, and is also Disposable.
 */
package com.bitmovin.player.playlist

import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.core.InternalSource

internal interface SourceChangeListener : Disposable {

    fun onSourceChanged(oldSource: InternalSource?, newSource: InternalSource?)
}
