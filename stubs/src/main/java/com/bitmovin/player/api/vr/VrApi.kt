// Stand-in for the player engine's VR API (the engine is not served by any registry); the
// stand-in renders nothing.
package com.bitmovin.player.api.vr

interface VrApi
