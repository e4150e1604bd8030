package com.vallenex.android.playback;

public class SeekData {
}
