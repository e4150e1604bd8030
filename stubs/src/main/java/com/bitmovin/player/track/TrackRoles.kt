// Stand-in for the player engine's track role values, the DASH role scheme's (the engine is not
// served by any registry).
package com.bitmovin.player.track

enum class TrackRoles(val value: String) {
    Main("main"), Alternate("alternate"), Supplementary("supplementary"), Commentary("commentary"), Dub("dub"),
    Emergency("emergency"), Caption("caption"), Subtitle("subtitle"), Sign("sign"), Description("description"),
    ForcedSubtitle("forced-subtitle"),
}
