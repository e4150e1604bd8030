/*
 * Maps the key names a remote screen sends to Android key codes; parse reads a name and
 * getAndroidKeycode gives the matching KeyEvent code.
 */
package com.vallenex.android.constants;

import android.view.KeyEvent;

/** The keys a remote screen can press on this one, by the names of the RemoteKey message. */
public enum ItvScreenRemoteKey {
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    OK(KeyEvent.KEYCODE_DPAD_CENTER),
    BACK(KeyEvent.KEYCODE_BACK),
    MENU(KeyEvent.KEYCODE_MENU),
    INFO(KeyEvent.KEYCODE_INFO),
    GUIDE(KeyEvent.KEYCODE_GUIDE),
    CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP),
    CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN),
    PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
    STOP(KeyEvent.KEYCODE_MEDIA_STOP),
    FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
    REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
    DIGIT_0(KeyEvent.KEYCODE_0),
    DIGIT_1(KeyEvent.KEYCODE_1),
    DIGIT_2(KeyEvent.KEYCODE_2),
    DIGIT_3(KeyEvent.KEYCODE_3),
    DIGIT_4(KeyEvent.KEYCODE_4),
    DIGIT_5(KeyEvent.KEYCODE_5),
    DIGIT_6(KeyEvent.KEYCODE_6),
    DIGIT_7(KeyEvent.KEYCODE_7),
    DIGIT_8(KeyEvent.KEYCODE_8),
    DIGIT_9(KeyEvent.KEYCODE_9),
    /** a key this version doesn't know: nothing is pressed */
    UNKNOWN(0);

    /**
     * The KeyEvent code for the key; 0 only for UNKNOWN.
     */
    private final int androidKeycode;

    ItvScreenRemoteKey(int androidKeycode) {
        this.androidKeycode = androidKeycode;
    }

    public int getAndroidKeycode() {
        return androidKeycode;
    }

    /**
     * The match is case-insensitive: "play_pause" gives PLAY_PAUSE, whose code is
     * KEYCODE_MEDIA_PLAY_PAUSE. A null or unknown name gives UNKNOWN.
     */
    public static ItvScreenRemoteKey parse(String name) {
        for (ItvScreenRemoteKey key : values()) {
            if (key.name().equalsIgnoreCase(name)) {
                return key;
            }
        }
        return UNKNOWN;
    }
}
