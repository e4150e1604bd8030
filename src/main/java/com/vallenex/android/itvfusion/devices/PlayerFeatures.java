/*
 * Player feature set whose native library loading hook is empty.
 */
package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.playback.PlayerFeaturesBase;

public class PlayerFeatures extends PlayerFeaturesBase {
    public static void loadNativeLibs() {
    }
}
