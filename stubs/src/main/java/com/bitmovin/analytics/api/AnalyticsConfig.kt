// Stand-in for the analytics library's config (not served by any registry).
package com.bitmovin.analytics.api

class AnalyticsConfig(val licenseKey: String)
