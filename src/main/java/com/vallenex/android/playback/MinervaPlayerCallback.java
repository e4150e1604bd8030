package com.vallenex.android.playback;

public interface MinervaPlayerCallback {
}
