/*
 * A full-screen "no internet" overlay. Its button re-shows the overlay while the device is still
 * offline and, once online, resumes the flow named by its NoInternetCase. newInstance stores the
 * case by its string value plus optional params, and onCreateView reads them back, builds the
 * overlay and hides the soft keyboard. Login and autologin go to the login fragment; profile
 * selection chooses between the login fragment and managed login by params[0]. Autologin and
 * default remove the fragment found under TAG. A SingleActivity host is notified when the fragment
 * attaches.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;

public class NoInternetErrorFragment extends Fragment {

    public static final String TAG = "NoInternetErrorFragment";

    /**
     * The case key is TAG itself, and the params key adds a suffix, so the two keys stay distinct.
     */
    private static final String ARG_NO_INTERNET_CASE_TYPE = TAG;
    private static final String ARG_NO_INTERNET_PARAMS = TAG + ".ARG_NO_INTERNET_PARAMS";

    public enum NoInternetCase {
        LOGIN("login"),
        PROFILE_SELECTION("profile"),
        AUTOLOGIN("autologin"),
        DEFAULT("default");

        public final String value;

        NoInternetCase(String value) {
            this.value = value;
        }

        /**
         * Matches value case-insensitively; for example "LOGIN" and "login" both give LOGIN. Null
         * or unknown values throw IllegalArgumentException.
         */
        public static NoInternetCase getByValue(String value) {
            for (NoInternetCase noInternetCase : NoInternetCase.values()) {
                if (noInternetCase.value.equalsIgnoreCase(value)) {
                    return noInternetCase;
                }
            }
            throw new IllegalArgumentException(value + " is not a valid case for no internet");
        }
    }

    private FullscreenOverlayInfoView mErrorInfoView;
    private NoInternetCase mCaseType;
    private String[] mParams;

    /**
     * caseType must be non-null because its value is stored; params may be null.
     */
    public static NoInternetErrorFragment newInstance(NoInternetCase caseType, String[] params) {
        NoInternetErrorFragment fragment = new NoInternetErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NO_INTERNET_CASE_TYPE, caseType.value);
        args.putStringArray(ARG_NO_INTERNET_PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a SingleActivity host is notified of the attach.
        if (context instanceof SingleActivity) {
            ((SingleActivity) context).onAttachingNoInternetErrorFragment();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mErrorInfoView = new FullscreenOverlayInfoView(getContext());
        mErrorInfoView.setData(null, null, null, Gravity.TOP | Gravity.CENTER_HORIZONTAL, null);

        mErrorInfoView.show(true);
        mErrorInfoView.requestFocus();
        mErrorInfoView.setCallbacks(mCallback);

        // The case and params are restored from arguments, which the fragment framework keeps when
        // the fragment is recreated.
        if (getArguments() != null) {
            mCaseType = NoInternetCase.getByValue(getArguments().getString(ARG_NO_INTERNET_CASE_TYPE));
            mParams = getArguments().getStringArray(ARG_NO_INTERNET_PARAMS);
        }

        // The keyboard is hidden through the focused view's window token, so an open on-screen
        // keyboard does not stay over the overlay.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return mErrorInfoView;
    }

    private final FullscreenOverlayInfoView.Callbacks mCallback = new FullscreenOverlayInfoView.Callbacks() {
        @Override
        public void onButtonClicked(int button_type, int rowId) {
            ItvLog.d(TAG, "FullscreenOverlayInfoView.onButtonClicked() tagOrErrorCode=" + rowId + ", mCaseType=" + mCaseType);

            // While offline the overlay is shown again and nothing else happens; the flow resumes
            // only after connectivity returns.
            if (!SharedUtils.isConnectedToInternet(requireActivity())) {
                reshow();
                return;
            }

            // getActivity is null once the fragment is detached, and the click is then ignored.
            SingleActivity singleActivity = (SingleActivity) getActivity();
            if (singleActivity == null) {
                return;
            }

            FragmentManager fragmentManager = singleActivity.getSupportFragmentManager();
          
            switch (mCaseType) {
                case LOGIN:
                    singleActivity.selectLoginFragment(0, null);
                    break;
                case PROFILE_SELECTION:
                    // params[0] is read as a username type value. COGNITO goes back to the login
                    // fragment, while any other type or missing params goes through managedLogin.
                    if (mParams != null && mParams.length > 0 &&
                            SessionDataManager.UsernameType.getByValue(mParams[0]) == SessionDataManager.UsernameType.COGNITO) {
                        singleActivity.selectLoginFragment(0, null);
                    } else {
                        singleActivity.managedLogin();
                    }
                    break;
                case AUTOLOGIN:
                    // The lookup uses TAG, so it finds this fragment only if it was added under
                    // that tag; removal is committed before the login fragment is selected.
                    Fragment fragment = fragmentManager.findFragmentByTag(TAG);
                    if (fragment != null) {
                        fragmentManager.beginTransaction().remove(fragment).commit();
                    }
                    singleActivity.selectLoginFragment(0, null);
                    break;
                case DEFAULT:
                    Fragment fragment2 = fragmentManager.findFragmentByTag(TAG);
                    if (fragment2 != null) {
                        fragmentManager.beginTransaction().remove(fragment2).commit();
                    }
                    break;
                }
        }

        @Override
        public boolean checkIfIamOnTop() {
            return true;
        }
    };

    /**
     * Hides the overlay and shows it again with the same data. It needs onCreateView to have run
     * first, because that is where mErrorInfoView is set.
     */
    public void reshow() {
        mErrorInfoView.hide(false);
        mErrorInfoView.show(true);
    }
}
