/*
 * A guided step screen that asks for a server address in one editable action and starts a login
 * against it through the host SingleActivity. The MAC-for-OTT flag is read from the arguments in
 * onCreateActions and passed to generateLoginData when a non-empty address is confirmed.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

public class ServerInputFragment extends CustomGuidedStepFragment {

    public static final String EXTRA_IS_LOGIN_WITH_MAC_FOR_OTT = "isLoginWithMacAddressForOtt";

    private boolean isLoginWithMacAddressForOtt = false;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.server_address);
        return new GuidanceStylist.Guidance(title, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstance) {
        CustomGuidedAction.Builder server = (CustomGuidedAction.Builder) ((CustomGuidedAction.Builder) new CustomGuidedAction.Builder(getActivity())
                .id(R.id.server)
                .editable(true)
                .focusable(true)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS))
                .editInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // The address hint is added only on devices that TvUtils detects as Fire TV.
        if (TvUtils.isFireTV(getActivity())) {
            server.titleHint(R.string.server_address_hint);
        }

        actions.add(server.build());

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields false, the same as the field's default.
            isLoginWithMacAddressForOtt = arguments.getBoolean(EXTRA_IS_LOGIN_WITH_MAC_FOR_OTT);
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(final GuidedAction action) {
        String server = action.getTitle().toString().trim();

        // Blank or whitespace-only input keeps the user on the same action and starts no login.
        if (TextUtils.isEmpty(server)) {
            return GuidedAction.ACTION_ID_CURRENT;
        }

        // The login data carries only the server and the flag; username and password are passed as
        // empty strings.
        ItvSession.LoginData loginData = ((SingleActivity) getActivity()).generateLoginData(server,
                "", "", isLoginWithMacAddressForOtt);

        ((SingleActivity)getActivity()).login(loginData);
        // After the login starts, the step framework uses the returned action id to choose what to
        // do next.
        return 6L;
    }
}
