/*
 * init loads the map into a static SparseIntArray that transform consults for every key, so init
 * must run before transform. Until then, and after a branding with an empty array, every event
 * passes through as the same object. A trailing unpaired value is ignored, and a remote key listed
 * twice maps to its last pair.
 */
package com.vallenex.itvfusion.tv.yourtv.remote;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Maps the keys of the operator's branded remote to the key codes the app handles. The mapping is
 * the integer array branding_remote_key_map, read as pairs (remote key code, app key code); a
 * branding without one leaves keys unchanged.
 */
public final class BrandingRemoteKeyTransformer {

    /** The app's own keys, which other apps can also send to it as keycode intents. */
    public static final int[] SUPPORTED_KEYCODES = {
            KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_DVR,
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_MOVE_HOME,
            KeyEvent.KEYCODE_TV,
            KeyEvent.KEYCODE_TV_CONTENTS_MENU,
            KeyEvent.KEYCODE_PROFILE_SWITCH,
    };

    private static final SparseIntArray KEY_MAP = new SparseIntArray();

    private BrandingRemoteKeyTransformer() {
    }

    public static void init(Context context) {
        KEY_MAP.clear();
        int[] pairs = context.getResources().getIntArray(R.array.branding_remote_key_map);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            KEY_MAP.put(pairs[i], pairs[i + 1]);
        }
    }

    public static KeyEvent transform(KeyEvent event) {
        // Unmapped keys default to themselves, so the equality check below also catches keys
        // mapped onto their own code.
        int keyCode = KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
        if (keyCode == event.getKeyCode()) {
            return event;
        }
        // Builds a copy with only the key code changed, keeping timing, action, repeat count, meta
        // state, device, scan code, flags and source.
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode,
                event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                event.getFlags(), event.getSource());
    }

    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
