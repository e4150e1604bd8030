// Stand-in for the player engine's cast connection state (the engine is not served by any registry).
package com.bitmovin.player.connection

enum class ConnectionState { Disconnected, Connecting, Connected }

val ConnectionState.isConnecting get() = this == ConnectionState.Connecting
