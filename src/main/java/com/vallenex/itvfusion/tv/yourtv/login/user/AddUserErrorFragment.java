/*
 * Shows a Leanback error screen with the app name, a sad-cloud image, a message taken from a
 * string resource argument, and a dismiss button. Pressing dismiss removes the fragment registered
 * under TAG from the activity's fragment manager and then calls the optional Callbacks.onDismiss.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.ErrorSupportFragment;

import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AddUserErrorFragment extends ErrorSupportFragment {

    public static final String TAG = "AddUserErrorFragment";
    private static final String ARG_ERROR_STRING_RES = "arg_error_string_res";
    /**
     * Used when the arguments are missing or lack the key.
     */
    private int errorStringRes = R.string.error_fragment_message;
    /**
     * Kept only in this field, not in the arguments, so it is null unless setCallbacks is called
     * on this instance.
     */
    private Callbacks callbacks;

    public interface Callbacks {
        void onDismiss();
    }

    public static AddUserErrorFragment newInstance(int errorStringRes) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_ERROR_STRING_RES, errorStringRes);
        AddUserErrorFragment fragment = new AddUserErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything is set before super.onCreateView so the base class builds its view with these
        // values.
        Resources res = getResources();
        setTitle(res.getString(R.string.app_name));
        setImageDrawable(res.getDrawable(R.drawable.lb_ic_sad_cloud));
        setDefaultBackground(true);

        if (getArguments() != null) {
            errorStringRes = getArguments().getInt(ARG_ERROR_STRING_RES, R.string.error_fragment_message);
        }
        setMessage(ErrorStringHelper.getString(getContext(), errorStringRes));
        setButtonText(getResources().getString(R.string.generic_btn_dismiss));

        setButtonClickListener(view -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The lookup uses TAG, so removal only happens if the fragment was added with that
            // tag. The removal is committed before onDismiss runs.
            Fragment fragment = fragmentManager.findFragmentByTag(AddUserErrorFragment.TAG);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment).commit();
            }
            if (callbacks != null) {
                callbacks.onDismiss();
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

}
