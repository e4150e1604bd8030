/*
 * Runs a login wizard of guided steps that asks for the server address, then the username, then
 * the password, with each step being a new instance of this fragment. Every instance carries the
 * values gathered so far in its arguments. When the user confirms non-empty input, processNextStep
 * either stacks the next step with those values plus the new one, or, after the password, calls
 * login. login builds login data through the host SingleActivity, stores the credentials and login
 * data in ItvSession, and then asks the activity to log in. The host activity must be a
 * SingleActivity.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;
import java.util.Locale;

/**
 * The ARG_TITLE_RES value does three jobs: it is the heading string, it identifies the current
 * step, and it is the id of the edit action.
 */
public class UsernameFragment extends CustomGuidedStepFragment {
    public static final String ARG_ACTION_DESCRIPTION = "args.action_description";
    public static final String ARG_ERROR = "args.error";
    public static final String ARG_PASSWORD = "args.password";
    public static final String ARG_SERVER_ADDRESS = "args.server_address";
    public static final String ARG_TITLE_RES = "args.title";
    public static final String ARG_USERNAME = "args.username";
    /**
     * Used for the server address and username fields, with an email-address style keyboard.
     */
    public static final int INPUT_TYPE_DATA = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    public static final int INPUT_TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    public static final int INPUT_TYPE_PIN = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    private static final String TAG = "UsernameFragment";
    /**
     * The device id is shown as the guidance breadcrumb. The logout flag is passed unchanged
     * through every step to the final login call.
     */
    private static final String ARG_DEVICE_ID = "args.device_id";
    private static final String ARG_LOGOUT = "args.logout";

    /**
     * An errorRes of 0 means no error text is shown. The server address, username and password are
     * the values collected so far, and the one matching titleRes pre-fills the edit field.
     */
    public static UsernameFragment newInstance(int titleRes, String actionDescription, String serverAddress, String username, String password, int errorRes, String deviceId, boolean logout) {
        UsernameFragment instance = new UsernameFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putString(ARG_ACTION_DESCRIPTION, actionDescription);
        args.putString(ARG_SERVER_ADDRESS, serverAddress);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        args.putInt(ARG_ERROR, errorRes);
        args.putString(ARG_DEVICE_ID, deviceId);
        args.putBoolean(ARG_LOGOUT, logout);

        instance.setArguments(args);
        // The theme is set on the instance before it is attached, so every step uses the login
        // look.
        instance.setTheme(R.style.LoginGuidedStepTheme);

        return instance;
    }

    /**
     * Takes the password as a parameter because the password step holds it only in its edit field.
     * The server address and username come from this step's arguments.
     */
    public void login(String password) {

        Bundle args = getArguments();
        String serverAddress = args.getString(ARG_SERVER_ADDRESS);
        String username = args.getString(ARG_USERNAME);
        ItvSession session = ItvSession.getInstance();

        ItvSession.LoginData loginData = ((SingleActivity)getActivity()).generateLoginData(
                serverAddress, username, password);

        // Credentials and login data are saved to the session before the login starts.
        session.saveLastLoggedCredentials(username, password);
        session.saveLoginData(loginData);

        ((SingleActivity) getActivity()).login(loginData, null, false, args.getBoolean(ARG_LOGOUT));
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The title resource doubles as the step identifier, so the heading always names the field
        // being edited.
        String title = getString(args.getInt(ARG_TITLE_RES));
        String description = getErrorMessage();
        String breadcrumb = args.getString(ARG_DEVICE_ID);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, breadcrumb, description, null);
        return guidance;
    }

    private String getErrorMessage() {
        int errorRes = getArguments().getInt(ARG_ERROR);
        // A missing ARG_ERROR reads as 0, which gives an empty description. Any other value is
        // resolved through ErrorStringHelper.
        return errorRes != 0? ErrorStringHelper.getString(getContext(), errorRes) : "";
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        final int titleRes = getArguments().getInt(ARG_TITLE_RES);
        //Otherwise there is no room for editText
        String actionDescription = getArguments().getString(ARG_ACTION_DESCRIPTION);
        // Null becomes "\n", and text without a newline gets one appended, so "abc" becomes
        // "abc\n". The description row therefore always spans at least two lines.
        if (null == actionDescription) {
            actionDescription = "\n";
        }
        if(!actionDescription.contains("\n")) {
            actionDescription += "\n";
        }
        GuidedAction.Builder actionBuilder = new GuidedAction.Builder(getActivity()).title(actionDescription);
        // This row only shows the collected values. It is not focusable, so focus goes to the edit
        // field.
        actions.add(actionBuilder.focusable(false).multilineDescription(true).build());
        // The logging_in step gets no edit field, only the logo row and the description row.
        if (titleRes != R.string.logging_in) {
            // The action id is the title resource. The initial text is the stored value for this
            // step, for example ARG_USERNAME on the username step.
            CustomGuidedAction.Builder builder = (CustomGuidedAction.Builder) new CustomGuidedAction.Builder(getActivity())
                    .title(getDefaultValue(titleRes))
                    .id(titleRes)
                    .editable(true)
                    .focusable(true);
            // The password step uses a masked password input and the Done key. The server and
            // username steps use email-style text and the Next key.
            if (titleRes == R.string.password) {
                builder.setImeOption(EditorInfo.IME_ACTION_DONE);
                builder.inputType(INPUT_TYPE_PASSWORD);
                builder.editInputType(INPUT_TYPE_PASSWORD);
            } else {
                builder.setImeOption(EditorInfo.IME_ACTION_NEXT);
                builder.inputType(INPUT_TYPE_DATA);
                builder.editInputType(INPUT_TYPE_DATA);
            }
            // A title hint is only set on Fire TV devices.
            if (TvUtils.isFireTV(getActivity()))
                builder.titleHint(getHint(titleRes));
            actions.add(builder.build());
        }
        // The logo is inserted at index 0 after the other rows exist, so it sits above the
        // description.
        actions.add(0, new GuidedAction.Builder(getActivity()).icon(R.drawable.login_logo).editable(false).focusable(false).build());
        TvUtils.disableEditTextSelectionOnErrorForFireTV(getActivity(), getErrorMessage(), (CustomGuidedActionsStylist) getGuidedActionsStylist());

        Bundle args = getArguments();
        if (args != null) {
            int titleRstingId = args.getInt(ARG_TITLE_RES);
            int error = args.getInt(ARG_ERROR);
            String server = args.getString(ARG_SERVER_ADDRESS);
            // After the MAC login error, a server-address step that already has a non-empty server
            // skips ahead. For example, error_login_with_mac_for_ott_failed with server "s1" calls
            // processNextStep("s1", args), which stacks the username step straight away.
            boolean continueAfterServerAddress = error == R.string.error_login_with_mac_for_ott_failed
                    && titleRstingId == R.string.server_address
                    && !TextUtils.isEmpty(server);
            if (continueAfterServerAddress) {
                ItvLog.d(TAG, "continueAfterServerAddress, processNextStep() for server=" + server);
                processNextStep(server, args);
            }
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        ItvLog.d(TAG, "onGuidedActionEditedAndProceed");
        // The edited text is read back from the action title and trimmed. Blank input returns
        // ACTION_ID_CURRENT and stays on the step; anything else advances and returns
        // ACTION_ID_NEXT.
        String editTitle = action.getTitle().toString().trim();
        if (!TextUtils.isEmpty(editTitle) && getArguments() != null) {
            processNextStep(editTitle, getArguments());
            return GuidedAction.ACTION_ID_NEXT;
        } else{
            ItvLog.d(TAG, "Empty input, ignore it");
            return GuidedAction.ACTION_ID_CURRENT;
        }
    }

    /**
     * Maps the current step to the next one: server_address goes to username, username goes to
     * password, and password triggers the login. It starts from the argument values and overwrites
     * only the one just entered.
     */
    private void processNextStep(String editTitle, Bundle args) {
        int titleResId = args.getInt(ARG_TITLE_RES);
        String password = args.getString(ARG_PASSWORD);
        String username = args.getString(ARG_USERNAME);
        String serverAddress = args.getString(ARG_SERVER_ADDRESS);
        String deviceId = args.getString(ARG_DEVICE_ID);


        // This stays null only on the password step, and that null is what selects login instead
        // of another step.
        @SuppressLint("StringFormatMatches") String actionDescription = null;
        int newTitleResId;

        switch (titleResId) {
            case R.string.server_address:
                newTitleResId = R.string.username;
                actionDescription = editTitle;
                serverAddress = editTitle;
                break;

            case R.string.username:
                newTitleResId = R.string.password;
                // If predefined_server is empty, the description lists the server and the user on
                // two lines, for example "s1\nbob". Otherwise it shows only the username.
                if (TextUtils.isEmpty(getString(R.string.predefined_server))) {
                    actionDescription = String.format(Locale.US, "%s\n%s", serverAddress, editTitle);
                    username = editTitle;
                } else {
                    actionDescription = editTitle;
                    username = editTitle;
                }
                break;

            case R.string.password:
                // No further step is created after the password, so this 0 is never passed on.
                newTitleResId = 0;
                password = editTitle;
                break;

            default:
                // Any title other than the three edit steps cannot advance and throws.
                throw new IllegalArgumentException("Don't know where to go after current action: " + getString(titleResId));
        }

        if (actionDescription == null) {
            login(password);
        } else {
            // The next step starts with error 0, so an earlier error message is not carried
            // forward. The device id and logout flag are forwarded unchanged.
            UsernameFragment fragment = UsernameFragment.newInstance(newTitleResId, actionDescription, serverAddress, username, password, 0, deviceId, args.getBoolean(ARG_LOGOUT));

            // The new step is added in this fragment's container on top of the current one, so
            // Back returns to the previous step.
            GuidedStepSupportFragment.add(getFragmentManager(), fragment, getId());
        }
    }

    /**
     * Picks the argument that pre-fills the edit field for the given step.
     */
    private String getDefaultValue(int titleResId) {
        String key = null;
        switch (titleResId) {
            case R.string.server_address:
                key = ARG_SERVER_ADDRESS;
                break;

            case R.string.username:
                key = ARG_USERNAME;
                break;

            case R.string.password:
                key = ARG_PASSWORD;
                break;
        }
        return getArguments().getString(key);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The logo view may be absent from the layout, so it is only made visible when it is
        // found.
        ImageView logo = view.findViewById(R.id.logo);
        if(logo != null)
            logo.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each step to its Fire TV hint string. Any other id falls back to the id it was given.
     */
    private int getHint(int idActionTitle) {
        switch (idActionTitle) {
            case R.string.username:
                return R.string.generic_lbl_user_id;
            case R.string.password:
                return R.string.generic_lbl_pass;
            case R.string.server_address:
                return R.string.server_address_hint;
            default:
                return idActionTitle;
        }
    }
}
