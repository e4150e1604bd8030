/*
 * Maps remote-control key codes to deep-link URIs and back, so a key press can become an intent
 * for SingleActivity and such an intent can become a KeyEvent again. init fills the two static
 * maps and must run before handleKeyEvent or getKeyEventFromIntent, which otherwise find nothing.
 * Vendor code can add further pairs through KEY_REGISTRY.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;

import com.vallenex.android.vendors.VendorInfo;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class that's responsible for identifying keycode-based intents,
 * and converting them to normal KeyEvents
 *
 * Intents with keycode are routed to {@link SingleActivity} with a special uri,
 * which looks like: [app.InternalPackage://keycode/SHORT_KEYCODE_NAME]
 */
public class IntentWithKeyCodeHelper {

    private static final String TAG = "IntentWithKeyCodeHelper";

    /**
     * One URI per key code, and the last put wins: init registers the package-scheme URI after the
     * minerva one, so that is the URI sent.
     */
    private static final SparseArray<Uri> KEYCODE_TO_URI = new SparseArray<>();
    /**
     * Both URIs of a code map back to it, so intents with either scheme are recognized.
     */
    private static final Map<Uri, Integer> URI_TO_KEYCODE = new HashMap<>();

    private static final VendorInfo.KeyRegistry KEY_REGISTRY =
            (keyCode, uri) -> connect(keyCode, uri);

    public static void init(Context context) {
        String appInternalPackage = context.getPackageName();
        for (int keyCode: BrandingRemoteKeyTransformer.SUPPORTED_KEYCODES) {
            // convert keycode to a name like 'KEYCODE_XXX'
            String keyCodeName = BrandingRemoteKeyTransformer.keyCodeToString(keyCode);
            // strip 'KEYCODE_' and lowercase it
            keyCodeName = keyCodeName.replace("KEYCODE_", "").toLowerCase(Locale.ROOT);
            connect(context, keyCode, keyCodeName, appInternalPackage);
        }
    }

    public static boolean handleKeyEvent(KeyEvent keyEvent, Context context, int eventKind) {
        if (keyEvent.getAction() == eventKind) {
            Uri uri = KEYCODE_TO_URI.get(keyEvent.getKeyCode());
            if (uri != null) {
                Intent intent = new Intent(context, SingleActivity.class);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A resumed SingleActivity handles the intent directly. Otherwise the activity is
                // started, and CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top
                // instead of stacking a new one.
                if (context instanceof SingleActivity
                        && ((SingleActivity) context).getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    ((SingleActivity) context).handleIntentWithKeyCode(intent);
                } else {
                    if (!(context instanceof Activity)) {
                        // Android requires NEW_TASK when an activity is started from a
                        // non-Activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null intent or an unregistered data URI; the event's action is eventKind
     * and its code is the mapped key code.
     */
    public static KeyEvent getKeyEventFromIntent(Intent intent, int eventKind) {
        if (intent != null) {
            Integer keyCode = URI_TO_KEYCODE.get(intent.getData());
            if (keyCode != null) {
                return new KeyEvent(eventKind, keyCode.intValue());
            }
        }
        return null;
    }

    private static void connect(int keyCode, Uri uri) {
        KEYCODE_TO_URI.put(keyCode, uri);
        URI_TO_KEYCODE.put(uri, keyCode);
    }

    /**
     * private interaction between {@link IntentWithKeyCodeHelper} and
     * {@link BrandingRemoteKeyTransformer}, as well as callback to
     * current application user via {@link VendorInfo}'s key registry
     */
    private static void connect(Context context, int keyCode, String keyCodeName, String appInternalPackage) {
        connect(keyCode, Uri.parse("minerva://keycode/" + keyCodeName));
        connect(keyCode, Uri.parse(appInternalPackage + "://keycode/" + keyCodeName));
        VendorInfo.registerKeyHandler(context, keyCode, keyCodeName, KEY_REGISTRY);
    }
}
