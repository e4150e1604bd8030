package com.vallenex.android.playback;

public class ContentDownloaderUtils {
}
