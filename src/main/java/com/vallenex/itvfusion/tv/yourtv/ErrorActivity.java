/*
 * Shows a full-screen error message in its own activity. Callers use the static helpers, which put
 * the message, logo flag and fragment type into the intent extras. onCreate reads these extras
 * back to build an ErrorFragment, and adds it only on a fresh start.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;

import com.vallenex.android.utils.ErrorStringHelper;

public class ErrorActivity extends PlayerHolderActivity {
    public static final int REQUEST_CODE_RESTART = 342;
    private static final int INSUFFICIENT_QUOTA_FRAGMENT = 346;
    private static final int ERROR_FRAGMENT = 347;

    private static final String ARG_FRAGMENT_TYPE = "fragment_type";

    /**
     * Resolves the resource to text through ErrorStringHelper, then uses the text overload.
     */
    public static void finishWithError(Activity activity, @StringRes int errorMessageId) {
        finishWithError(activity, ErrorStringHelper.getString(activity, errorMessageId));
    }

    public static void finishWithError(Activity activity, CharSequence errorMessage) {
        showError(activity, errorMessage);
        // The error screen is started before the caller finishes, so the message replaces the
        // calling screen.
        activity.finish();
    }

    public static void showError(Context context, @StringRes int errorMessageId) {
        showError(context, ErrorStringHelper.getString(context, errorMessageId));
    }

    public static void showError(Context context, CharSequence errorMessage, boolean showLogo) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("args.error_message_id", errorMessage);
        intent.putExtra("args.show_logo", showLogo);
        intent.putExtra(ARG_FRAGMENT_TYPE, ERROR_FRAGMENT);
        context.startActivity(intent);
    }

    public static void showError(Context context, CharSequence errorMessage) {
        // The logo is shown by default.
        showError(context, errorMessage, true);
    }

    public static Intent makeIntentForRestartWarning(Context context) {
        // No fragment type is set here, so onCreate falls back to ERROR_FRAGMENT. The logo flag
        // also defaults to true, and no device id is set, so it reads as null.
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("args.error_message_id", context.getString(R.string.generic_msg_wr_restart_required));
        intent.putExtra("args.custom_image", R.drawable.ic_device_settings);
        intent.putExtra("args.button_text", context.getString(R.string.generic_btn_ok));
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        ErrorFragment fragment = null;
        // A missing type is treated as ERROR_FRAGMENT.
        switch (getIntent().getIntExtra(ARG_FRAGMENT_TYPE, ERROR_FRAGMENT)) {

            case ERROR_FRAGMENT:
                fragment = ErrorFragment.newInstance(getIntent().getCharSequenceExtra("args.error_message_id"),
                        getIntent().getStringExtra("args.device_id"), true,
                        getIntent().getIntExtra("args.custom_image", 0),
                        getIntent().getStringExtra("args.button_text"),
                        getIntent().getBooleanExtra("args.show_logo", true));
                break;

            case INSUFFICIENT_QUOTA_FRAGMENT:
                //nop
                break;

        }

        // The add is committed even when fragment is null, which happens for
        // INSUFFICIENT_QUOTA_FRAGMENT. A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.error_container, fragment).commit();
        }
    }

    @Override
    protected void onTakePlayer() {
        // Hides playback when this screen takes over the player.
        hidePlayback();
    }

    @Override
    protected int getVideoContainerId() {
        // Video uses the same container as the error fragment.
        return R.id.error_container;
    }
}
