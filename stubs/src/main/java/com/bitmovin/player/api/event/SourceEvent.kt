// Stand-in for the player engine's source events (the engine is not served by any registry).
package com.bitmovin.player.api.event

import com.bitmovin.player.api.deficiency.ErrorEvent
import com.bitmovin.player.api.deficiency.SourceErrorCode
import com.bitmovin.player.api.deficiency.SourceWarningCode
import com.bitmovin.player.api.source.Source

abstract class SourceEvent : Event() {
    class Load(val source: Source) : SourceEvent()
    class Loaded(val source: Source) : SourceEvent()
    class Unloaded(val source: Source) : SourceEvent()
    class DownloadFinished(
        val downloadType: String,
        val url: String,
        val httpStatus: Int,
        val downloadTime: Double,
        val size: Long,
        val lastRedirectLocation: String?,
    ) : SourceEvent()
    class Warning(val code: SourceWarningCode, val message: String) : SourceEvent()
    class Error(override val code: SourceErrorCode, override val message: String, override val data: Any? = null) :
        SourceEvent(), ErrorEvent
}
