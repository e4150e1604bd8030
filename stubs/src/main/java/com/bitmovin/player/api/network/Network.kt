// Stand-in for the player engine's network config (the engine is not served by any registry).
// The stand-in fetches nothing, but hands each request that it would make to the callback.
package com.bitmovin.player.api.network

import java.util.concurrent.Future

enum class HttpRequestType { ManifestDash, ManifestHlsMaster, ManifestSmooth, MediaProgressive, DrmLicenseWidevine }

class HttpRequest(var url: String, var headers: Map<String, String>?, var body: ByteArray? = null, var method: String = "GET")

fun interface PreprocessHttpRequestCallback {
    /** May return a changed request; null keeps the request as it is. */
    fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest): Future<HttpRequest>?
}

class NetworkConfig {
    var preprocessHttpRequestCallback: PreprocessHttpRequestCallback? = null
}
