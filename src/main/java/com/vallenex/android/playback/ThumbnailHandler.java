package com.vallenex.android.playback;

public abstract class ThumbnailHandler {
}
