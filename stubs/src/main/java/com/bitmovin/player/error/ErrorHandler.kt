// Stand-in: the engine's error handler under its other package name (the engine is not served by
// any registry).
package com.bitmovin.player.error

interface ErrorHandler : com.bitmovin.player.deficiency.ErrorHandler
