/*
 * Gates playback of a movie or programme behind a parental PIN and reports the outcome through a
 * single promise. The outer fragment holds the arguments and the promise, and hosts one child in
 * its frame. That child is the PIN entry screen normally, or an information screen while the
 * activity is in picture-in-picture mode, and it is swapped whenever that mode changes. Children
 * call finishPromise, which pops the activity's back stack and then resolves the promise. It
 * resolves with the movie on unlock, or with a restriction error when locked or when the running
 * programme ends.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenChannelLogoNumberView;

public class ParentalFragment extends Fragment {

    /**
     * Also used as the log tag by the nested screens.
     */
    public static final String TAG = "UnlockParentalFragment";
    private static final String ARG_MOVIE = "movie";
    private static final String ARG_LINEUP_NAME = "lineup_name";
    /**
     * Resolved by finishPromise; callers subscribe through getUnlockPromise to learn the outcome.
     */
    private final Promise<CommonInfo> unlockPromise = Promise.forLater();
    /**
     * Filled from the arguments in onViewCreated before any child is created, so the unlock screen
     * can read it for its channel data.
     */
    private CommonInfo movie;
    private String lineupName;
    /**
     * Outcome codes passed to finishPromise; each maps to one way of resolving the promise.
     */
    private static final int STATE_UNLOCKED = 0;
    private static final int STATE_LOCKED = 1;
    private static final int STATE_CONTENT_EXPIRED = 2;

    public static ParentalFragment newInstance(CommonInfo movie) {
        return newInstance(movie, null);
    }

    /**
     * Both values go into the arguments bundle so they survive recreation; lineupName may be null,
     * as the one-argument overload passes.
     */
    public static ParentalFragment newInstance(CommonInfo movie, String lineupName) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MOVIE, movie);
        args.putString(ARG_LINEUP_NAME, lineupName);
        ParentalFragment fragment = new ParentalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Promise<CommonInfo> getUnlockPromise() {
        return unlockPromise;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare frame with the container id is enough, because presentFragment replaces its
        // contents with the chosen child.
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(R.id.container);
        return frameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            movie = getArguments().getParcelable(ARG_MOVIE);
            lineupName = getArguments().getString(ARG_LINEUP_NAME);
        }
        // True only when the device supports picture-in-picture and the activity is in that mode
        // now; then the information screen is shown instead of PIN entry.
        boolean canShowFullscreenParentalDialog = SingleActivity.supportsPictureInPicture(view.getContext()) && getActivity().isInPictureInPictureMode();
        presentFragment(canShowFullscreenParentalDialog);
    }

    /**
     * Treats dismissal as a refusal, resolving with the locked error unless the promise has
     * already finished, so an earlier outcome is kept.
     */
    public void cancelParentalFragment() {
        if (!unlockPromise.isFinished()) {
            finishPromise(STATE_LOCKED);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Re-selects the child: entering the mode shows the information screen, and leaving it
        // brings PIN entry back.
        presentFragment(isInPictureInPictureMode);
    }

    private void presentFragment(boolean presentParentalInfo) {
        BaseParentalFragment fragmentToShow = presentParentalInfo
                ? new ParentalInfoFragment()
                : new ParentalUnlockFragment();
        // Set before the commit so the child has its parent in onCreate; a child recreated by the
        // framework falls back to getParentFragment instead.
        fragmentToShow.setParentalFragment(this);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragmentToShow)
                .commit();
    }

    /**
     * Order matters: the keyboard is hidden and the back stack popped immediately before the
     * promise resolves, so subscribers react after this screen is gone.
     */
    void finishPromise(int state) {
        TvUtils.hideKeyboard(getView());
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        // Read again from the arguments rather than the field, so the value is there even if
        // onViewCreated has not run.
        CommonInfo movie = getArguments().getParcelable(ARG_MOVIE);
        Promise result;
        switch (state) {
            case STATE_UNLOCKED:
                result = Promise.forValue(movie);
                break;
            case STATE_LOCKED:
                result = Promise.forError(new ParentallyRestrictedException(null));
                break;
            case STATE_CONTENT_EXPIRED:
            // Any code other than 0 or 1 falls through here, so an unknown state is reported as
            // expired content.
            default:
                result = Promise.forError(new ParentallyRestrictedException.ContentExpiredException());
                break;
        }
        unlockPromise.resolve(result);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            View input = view.findViewById(R.id.input);
            if (input != null) {
                // show the keyboard once the PIN input has been laid out
                input.post(() -> {
                    if (isAdded()) {
                        TvUtils.showKeyboardForView(input);
                    }
                });
            }
        }
    }

    /**
     * Shared base of the two child screens: it takes the session and parental manager at
     * construction and hides the keyboard on pause.
     */
    public static class BaseParentalFragment extends Fragment {
        protected ItvSession session;
        protected ParentalControlManager parental;
        protected ParentalFragment parentalFragment;

        public BaseParentalFragment() {
            session = ItvSession.getInstance();
            parental = session.getParental();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A child restored by the framework never had setParentalFragment called, so the
            // hosting fragment is used.
            if (parentalFragment == null) {
                parentalFragment = (ParentalFragment) getParentFragment();
            }
            // Without a parental manager no PIN can be checked, so the request finishes at once as
            // locked.
            if (parental == null) {
                parentalFragment.finishPromise(STATE_LOCKED);
            }
        }

        public void setParentalFragment(ParentalFragment parentalFragment) {
            this.parentalFragment = parentalFragment;
        }

        @Override
        public void onPause() {
            TvUtils.hideKeyboard(getView());
            super.onPause();
        }
    }

    /**
     * Shown in picture-in-picture mode, where no PIN is entered; it only waits for a running
     * programme to end.
     */
    public static class ParentalInfoFragment extends BaseParentalFragment {
        /**
         * Fires when the programme ends; the activity check skips it once the fragment is
         * detached.
         */
        private Runnable checkIfContentPlayable = () -> {
            if (getActivity() != null) {
                parentalFragment.finishPromise(STATE_CONTENT_EXPIRED);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.parental_info_fragment, container, false);
            CommonInfo movie = parentalFragment.getArguments().getParcelable(ARG_MOVIE);
            if (movie instanceof TvProgram) {
                TvProgram program = (TvProgram) movie;
                if (program.isCurrentlyRunning()) {
                    // Delay until the end of the programme: if it ends at now plus 90000 ms, the
                    // callback fires after 90 seconds. Items that are not running programmes
                    // schedule nothing.
                    long scheduleAfterMillis = program.getEndDateTime() - System.currentTimeMillis();
                    ItvLog.d(TAG, "onCreateView: scheduleAfterMillis : " + scheduleAfterMillis);
                    root.postDelayed(checkIfContentPlayable, scheduleAfterMillis);
                }
            }
            return root;
        }

        @Override
        public void onDestroyView() {
            // The root view from onCreateView carries the posted callback, so removing it here
            // cancels the pending expiry.
            getView().removeCallbacks(checkIfContentPlayable);
            super.onDestroyView();
        }
    }

    /**
     * PIN entry screen; checks the typed PIN against the parental manager when the keyboard's done
     * action fires.
     */
    public static class ParentalUnlockFragment extends BaseParentalFragment {
        private FullscreenChannelLogoNumberView logoNumberView;

        private ImageView logo;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.parental_layout, container, false);
            logoNumberView = root.findViewById(R.id.fullscreen_logo_number_view);
            logo = root.findViewById(R.id.logo);
            EditText inputPin = root.findViewById(R.id.input);
            TextView title = root.findViewById(R.id.title);
            TextView errorMessage = root.findViewById(R.id.error_message);

            // On Fire TV the field is switched to masked text input.
            if (TvUtils.isFireTV(getActivity())) {
                inputPin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            inputPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String inputText = v.getText().toString();
                    // On Fire TV the previous action only closes the keyboard and is consumed.
                    if (TvUtils.isFireTV(getActivity()) && actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        TvUtils.hideKeyboard(getView());
                        return true;
                    }
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Submitting an empty field is consumed without an attempt, so no error is
                        // shown.
                        if (TextUtils.isEmpty(inputText)) {
                            ItvLog.d(TAG, "Empty input, ignore it");
                            return true;
                        }
                        if (parental == null) {
                            parentalFragment.finishPromise(STATE_LOCKED);
                        } else {
                            // A wrong PIN clears the field and shows the error, leaving the
                            // promise open for another try; a right PIN finishes as unlocked.
                            boolean unlock = parental.unlock(inputText);
                            if (!unlock) {
                                inputPin.getText().clear();
                                errorMessage.setVisibility(View.VISIBLE);
                                if (TvUtils.isFireTV(getActivity())) {
                                    TvUtils.hideKeyboard(getView());
                                }
                            } else {
                                // Starts the relock timer only when parental control is active and
                                // a positive timeout is set; a timeout of 0 starts none.
                                if (!parental.isDisabled() && parental.getUnlockTimeout() > 0) {
                                    AndroidTvApp.startLockParentalCheck(parental.getUnlockTimeout());
                                }
                                parentalFragment.finishPromise(STATE_UNLOCKED);
                            }
                        }
                        return true;
                    }
                    // Other actions are not consumed, leaving them to default handling.
                    return false;
                }
            });
            String titleText;
            String hint;
            // Primary accounts enter their own PIN; other accounts are asked for the master PIN,
            // with a matching title and hint.
            if (session.getSessionData().getCurrentAccount().isPrimaryAcc()) {
                titleText = getString(R.string.parental_unlock_title);
                hint = getString(R.string.parental_unlock_description);
            } else {
                titleText = getString(R.string.generic_lbl_enter_master_pin);
                hint = getString(R.string.parental_unlock_description_master_pin);
            }
            title.setText(titleText);
            inputPin.setHint(hint);
            initChannelData();
            AnalyticsEventListenerImpl.screenPresented("PINMaster");
            return root;
        }

        private void initChannelData() {
            CommonInfo movie = parentalFragment.movie;
            // Only live TV items yield a channel; for anything else channel is null.
            TvChannel channel = FullScreenPlaybackInfo.isLiveTv(movie)
                    ? FullScreenPlaybackInfo.getChannel(movie)
                    : null;
            // The generic logo shows only when there is no channel; the channel view still gets
            // the channel, possibly null, with the lineup name.
            boolean showLogo = channel == null;
            logo.setVisibility(showLogo
                    ? View.VISIBLE
                    : View.GONE);
            logoNumberView.setData(channel, parentalFragment.lineupName);
        }
    }
}
