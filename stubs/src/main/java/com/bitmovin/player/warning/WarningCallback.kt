// Stand-in: the engine's warning callback under its other package name (the engine is not served
// by any registry); one type with deficiency.WarningCallback.
package com.bitmovin.player.warning

typealias WarningCallback = com.bitmovin.player.deficiency.WarningCallback
