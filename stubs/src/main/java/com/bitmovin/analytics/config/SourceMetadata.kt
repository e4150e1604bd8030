// Stand-in for the analytics library's source metadata (not served by any registry).
package com.bitmovin.analytics.config

class SourceMetadata(val title: String? = null, val videoId: String? = null, val path: String? = null)
