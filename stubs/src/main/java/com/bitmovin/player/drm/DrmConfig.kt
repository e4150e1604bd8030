// Stand-in: the engine's internal DRM config type (the engine is not served by any registry).
package com.bitmovin.player.drm

interface DrmConfig
