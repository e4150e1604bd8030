// Stand-in for player engine internals that the engine's DI factories build (the engine is not served by any
// registry): they take what they are built with and do nothing more, as no graph that uses them runs.
package com.bitmovin.player.session

import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.error.ErrorHandler
import com.bitmovin.player.factory.PlayerBridge
import com.bitmovin.player.util.SessionTracker

class Session(scopeProvider: ScopeProvider, playerBridge: PlayerBridge, errorHandler: ErrorHandler, sessionTracker: SessionTracker)
