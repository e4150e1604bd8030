// Stand-in for player engine internals that the engine's DI factories build (the engine is not served by any
// registry): they take what they are built with and do nothing more, as no graph that uses them runs.
package com.bitmovin.player.util

interface Clock
interface SessionTracker
