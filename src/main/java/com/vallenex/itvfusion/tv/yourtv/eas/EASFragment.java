/*
 * Shows emergency alert (EAS) content over playback and decides which remote keys reach the rest
 * of the app while an alert is active. A SIGNAL command shows scrolling crawler text, and a SWITCH
 * command opens a height-animated info panel. Either can start a timed key block that holds a
 * curtain over the screen and swallows stop keys. The host must call setEasController before the
 * view is created and before dispatchKeyEvent, because most paths read the controller's current
 * command and data. Key handling, the crawler, the info panel and the block timer share the
 * controller state, the view fields and the block flag.
 */
package com.vallenex.itvfusion.tv.yourtv.eas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.widget.ScrollableTextView;

import java.util.concurrent.TimeUnit;

public class EASFragment extends Fragment {
    public static final String TAG = "EASFragment";
    
    private EASListener mListener;
    private EasController mEasController;

    private ScrollableTextView mEasCrawler;
    private View mEasCrawlerHintContainer;
    private View mEasCrawlerHintUnblocked;
    private TextView mEasCrawlerHintBackArrow;
    private View mEasCurtain;

    private View mEasInfo;
    private TextView mEasInfoIcon;
    private TextView mEasInfoDescription;
    private TextView mEasInfoTitle;
    /**
     * Set only by enableKeyBlock and cleared only by disableKeyBlock; the view is not checked, so
     * it survives onStop and onStart rebuilds the block timer from it.
     */
    private boolean mIsKeyBlockEnabled;

    private int mEasInfoHeight;
    /**
     * Last height the resize animator applied to the panel. It is -1 until the first animation, so
     * the first show or hide always differs from the target and builds an animator.
     */
    private int mCurrentEasInfoHeight;

    private Animator mResizeAnimator;

    private Interpolator mResizeInterpolator;
    private int mResizeAnimDuration;

    /**
     * Both runnables are kept as fields so that removeCallbacks can find and cancel the exact
     * instance that was posted.
     */
    private Runnable hideEasInfoRunnable = this::hideEasInfo;
    private Runnable mDisableKeyBlockRunnable = this::disableKeyBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The panel resize shares its duration with the keypad channel-switch animation resource.
        mResizeAnimDuration = getResources().getInteger(R.integer.keypad_channel_switch_anim_duration);
        mResizeInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.linear_out_slow_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eas_fragment, container, false);

        mEasCrawler = view.findViewById(R.id.eas_crawler);
        mEasCrawlerHintContainer = view.findViewById(R.id.eas_crawler_hint_container);
        mEasCrawlerHintUnblocked = view.findViewById(R.id.eas_cralwer_hint_unblocked);
        mEasCrawlerHintBackArrow = view.findViewById(R.id.eas_crawler_hint_part5);
        mEasCurtain = view.findViewById(R.id.eas_curtain);

        mEasInfo = view.findViewById(R.id.eas_info);
        mEasInfoIcon = view.findViewById(R.id.eas_info_icon);
        mEasInfoDescription = view.findViewById(R.id.eas_info_description);
        mEasInfoTitle = view.findViewById(R.id.eas_info_title);

        Typeface icoFontType = TextDrawable.getIcoFont(getActivity());
        mEasInfoIcon.setTypeface(icoFontType);
        mEasInfoIcon.setText("\ue97c");

        mEasCrawlerHintBackArrow.setTypeface(icoFontType);
        mEasCrawlerHintBackArrow.setText("\ue9c8");

        mEasInfoHeight = getResources().getDimensionPixelSize(R.dimen.eas_info_height);
        // -1 marks the panel height as unknown, so isEasInfoVisible reports false until an
        // animation has set a positive height.
        mCurrentEasInfoHeight = -1;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replays the controller's current command into the new view when an alert is already
        // active, for example after the view was destroyed and rebuilt.
        if (mEasController != null) {
            if (mEasController.isCrawlerRunning() || mEasController.isSwitchedToEasChannel()) {
                processCommand(mEasController.getEasCommand());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop dropped the pending callbacks, so the block timer and the panel timeout are
        // restarted here with their full delays.
        if (isKeyBlockEnabled()) {
            enableKeyBlock();
        }

        if (isEasInfoVisible()) {
            showEasInfo();
        }
    }

    @Override
    public void onStop() {
        // Both views are assigned together in onCreateView and cleared together in onDestroyView,
        // so one null check covers both.
        if (mEasCurtain != null) {
            mEasCurtain.removeCallbacks(mDisableKeyBlockRunnable);
            mEasInfo.removeCallbacks(hideEasInfoRunnable);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The animator is cancelled before the views are nulled, because cancelling runs its end
        // listener, which reads mEasInfo.
        if (mResizeAnimator != null) {
            mResizeAnimator.cancel();
            mResizeAnimator = null;
        }

        mEasCrawler = null;
        mEasCrawlerHintContainer = null;
        mEasCrawlerHintUnblocked = null;
        mEasCurtain = null;
        mEasInfo = null;
        mEasInfoIcon = null;
        mEasInfoDescription = null;
        mEasInfoTitle = null;

        super.onDestroyView();
    }

    public void setEASListener(EASListener listener) {
        mListener = listener;
    }

    public void setEasController(EasController easController) {
        mEasController = easController;
    }

    /**
     * Returns true when the key is consumed. Actions run only on ACTION_UP, so the matching
     * ACTION_DOWN and repeats are still swallowed without acting twice. eventForChild lets keys be
     * handled even when no switch to the alert channel has happened.
     */
    public boolean dispatchKeyEvent(KeyEvent event, boolean eventForChild) {
        final int keyCode = event.getKeyCode();

        boolean easKeyBlockEnabled = isKeyBlockEnabled();
        boolean isCrawlerRunning = mEasController.isCrawlerRunning();
        boolean isSwitchedToEasChannel = mEasController.isSwitchedToEasChannel();

        boolean isKeyUp = event.getAction() == KeyEvent.ACTION_UP;

        // While the crawler runs, every key is consumed. Confirm and info keys open the alert
        // channel, and back or stop end the alert unless keys are blocked.
        if (isCrawlerRunning) {
            /* handle eas crawler case */
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_INFO: {
                    if (isKeyUp) {
                        mEasController.switchToChannel();
                    }

                    return true;
                }

                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MEDIA_STOP: {
                    if (!easKeyBlockEnabled && isKeyUp) {
                        mEasController.stopEas(keyCode);
                    }

                    return true;
                }

                default: {
                    return true;
                }
            }
        }

        // With no alert channel and no child event, the key passes on only when no block is
        // active; during a block it is swallowed.
        if (!isSwitchedToEasChannel && !eventForChild) {
            /* eas is not running, do nothing */
            return easKeyBlockEnabled;
        }

        switch (keyCode) {
            /* common eas keys */
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                // Back closes a visible panel even during a key block. Only the stop action is
                // blocked.
                if (keyCode == KeyEvent.KEYCODE_BACK && isEasInfoVisible()) {
                    if (isKeyUp) {
                        hideEasInfo();
                    }
                } else {
                    if (!isSwitchedToEasChannel) {
                        /* eas is not running, let's other menus process this key */
                        return easKeyBlockEnabled;
                    }

                    if (!easKeyBlockEnabled && isKeyUp) {
                        mEasController.stopEas(keyCode);
                    }
                }

                return true;
            }

            // F12 is treated the same as the menu key.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_F12: {
                if (!easKeyBlockEnabled && isKeyUp) {
                    onEasMenuKey();
                }

                return true;
            }

            /* toggle the eas info panel */
            case KeyEvent.KEYCODE_INFO:
            // All these keys share one toggle. For example, with the panel visible, releasing
            // DPAD_LEFT hides it, and releasing it again shows it and restarts the timeout.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (isKeyUp) {
                    if (isEasInfoVisible()) {
                        hideEasInfo();
                    } else {
                        showEasInfo();
                    }
                }

                return true;
            }

            /* channel keys stop eas */
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                if (!easKeyBlockEnabled && isKeyUp) {
                    mEasController.stopEas(keyCode);
                }

                return true;
            }

            // Any other key is consumed while an alert is active, so it does not reach the menus
            // underneath.
            default: {
                return true;
            }
        }
    }

    private void processCommand(StbManager.EASCommand easCommand) {
        // Command types other than SWITCH and SIGNAL, if any, fall through and do nothing.
        switch (easCommand.getEasType()) {
            case SWITCH: {
                switchToChannel();
                break;
            }

            case SIGNAL: {
                signal(easCommand);
                break;
            }
        }
    }

    public void stopEas() {
        ItvLog.d(TAG, "stopEas()");

        // Clearing the crawler text also turns off the key block and hides the curtain.
        stopCrawler();
        hideEasInfo();

        if (mResizeAnimator != null) {
            // end() rather than cancel() jumps the animation to its final height, so the panel
            // finishes collapsed.
            mResizeAnimator.end();
            mResizeAnimator = null;
        }
    }

    private void enableKeyBlock() {
        if (mEasCurtain != null) {
            ItvLog.d(TAG, "enableKeyBlock()");

            // The previous state is captured before the flag is set, so the listener fires only on
            // the transition from unblocked to blocked.
            boolean wasKeyBlockDisabled = !isKeyBlockEnabled();
            mIsKeyBlockEnabled = true;

            // A repeated call restarts the countdown instead of stacking a second timer.
            mEasCurtain.removeCallbacks(mDisableKeyBlockRunnable);

            updateCrawlerHint();

            /* Call listener only the first time to not produce unnecessary callbacks */
            if (mListener != null && wasKeyBlockDisabled) {
                mListener.onEasKeyBlock(true);
            }

            // The block lasts easkeyblockseconds, so 10 seconds posts the release after 10000 ms.
            // A value of 0 posts it with no delay, and the block clears on the next pass of the
            // message loop.
            mEasCurtain.postDelayed(mDisableKeyBlockRunnable,
                    TimeUnit.SECONDS.toMillis(mEasController.getEasData().easkeyblockseconds));
        }
    }

    private void disableKeyBlock() {
        if (mEasCurtain != null) {
            ItvLog.d(TAG, "disableKeyBlock()");

            boolean wasKeyBlockEnabled = isKeyBlockEnabled();
            mIsKeyBlockEnabled = false;

            mEasCurtain.removeCallbacks(mDisableKeyBlockRunnable);
            // Dropping the block always hides the curtain that showEasCurtain may have shown.
            mEasCurtain.setVisibility(View.GONE);

            updateCrawlerHint();

            if (mListener != null && wasKeyBlockEnabled) {
                mListener.onEasKeyBlock(false);
            }
        }
    }

    public void signal(StbManager.EASCommand easCommand) {
        if (getView() == null) {
            return;
        }

        ItvLog.d(TAG, "signal()");

        // The old crawler is cleared and the panel closed before the new text is set, so a new
        // signal replaces the previous alert rather than adding to it.
        stopCrawler();
        hideEasInfo();

        String crawlerText = easCommand.getContent();
        setEasCrawlerText(crawlerText);
    }

    public void switchToChannel() {
        if (getView() == null) {
            return;
        }

        ItvLog.d(TAG, "switchToChannel()");

        stopCrawler();
        showEasInfo();

        /* Block keys only for a switch command */
        StbManager.EASCommand easCommand = mEasController.getEasCommand();
        // A SIGNAL command already blocked keys through setEasCrawlerText, so only a SWITCH
        // command starts the block here.
        if (easCommand != null && easCommand.getEasType() == StbManager.EASCommand.EasType.SWITCH) {
            enableKeyBlock();
        }
    }

    public void showEasInfo() {
        // Needs a current command for the title and description; without one the call does
        // nothing.
        StbManager.EASCommand easCommand = mEasController.getEasCommand();
        if (mEasInfo == null || easCommand == null) {
            return;
        }

        ItvLog.d(TAG, "showEasInfo()");

        // Drops any pending hide so that the timeout below restarts from now on each show.
        mEasInfo.removeCallbacks(hideEasInfoRunnable);

        mEasInfoTitle.setText(easCommand.getEasInfo());
        mEasInfoDescription.setText(easCommand.getContent());

        // If the panel is already at full height, no animation is created and only the texts and
        // the timeout are refreshed.
        updateEasInfoViewHeight(mEasInfoHeight);

        mEasInfo.postDelayed(hideEasInfoRunnable, FullScreenPlaybackInfo.VISIBILITY_TIMEOUT);

        if (infoVisibilityListener != null) {
            infoVisibilityListener.onEasInfoVisible(true);
        }
    }

    private boolean isEasInfoVisible() {
        // A height check is needed as well, because hiding only shrinks the panel to 0 and never
        // changes its visibility.
        return mEasInfo != null && mEasInfo.getVisibility() == View.VISIBLE
                && mCurrentEasInfoHeight > 0;
    }

    private void hideEasInfo() {
        if (mEasInfo != null) {
            ItvLog.d(TAG, "hideEasInfo()");

            mEasInfo.removeCallbacks(hideEasInfoRunnable);

            updateEasInfoViewHeight(0);

            if (infoVisibilityListener != null) {
                infoVisibilityListener.onEasInfoVisible(false);
            }
        }
    }

    private void updateEasInfoViewHeight(int targetHeight) {
        // A resize in progress is cancelled first, so the new animation starts from whatever
        // height the old one reached.
        if (mResizeAnimator != null) {
            mResizeAnimator.cancel();
            mResizeAnimator = null;
        }

        if (mCurrentEasInfoHeight != targetHeight) {
            mResizeAnimator = createResizeAnimator(targetHeight);
            mResizeAnimator.start();
        }
    }

    private Animator createResizeAnimator(int toHeight) {
        // Starts from the last applied height, not the layout's height. For example, a hide during
        // a show that reached 40 px animates from 40 to 0.
        final ValueAnimator animator = ValueAnimator.ofInt(mCurrentEasInfoHeight, toHeight);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedHeight = (Integer) animator.getAnimatedValue();

                setViewHeight(mEasInfo, animatedHeight);

                mCurrentEasInfoHeight = animatedHeight;
            }
        });

        animator.setDuration(mResizeAnimDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // This also runs when the animator is cancelled, so the field is cleared on both
                // cancel and finish.
                mResizeAnimator = null;

                // The panel is made visible at the end of every resize, including a collapse to 0,
                // so visibility alone never reports it hidden.
                if (mEasInfo.getVisibility() != View.VISIBLE) {
                    mEasInfo.setVisibility(View.VISIBLE);
                }
            }
        });
        animator.setInterpolator(mResizeInterpolator);

        return animator;
    }

    private void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // Layout params are set again only when the height changes, which avoids a relayout on
        // frames that repeat a value.
        if (height != layoutParams.height) {
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    private void stopCrawler() {
        if (mEasCrawler != null) {
            ItvLog.d(TAG, "stopCrawler()");

            setEasCrawlerText(null);
            updateCrawlerHint();
        }
    }

    private void setEasCrawlerText(String easCrawlerText) {
        if (mEasCrawler == null) {
            return;
        }

        mEasCrawler.setText(easCrawlerText);

        // Null and empty text are treated alike: the crawler hides and the key block ends.
        if (TextUtils.isEmpty(easCrawlerText)) {
            mEasCrawler.setVisibility(View.GONE);
            disableKeyBlock();
        } else {
            mEasCrawler.setVisibility(View.VISIBLE);
            // Focus is moved to the crawler while it shows text.
            mEasCrawler.requestFocus();
            showEasCurtain();
            enableKeyBlock();
        }
    }

    private void showEasCurtain() {
        if (mEasCurtain != null) {
            // The curtain appears only when a positive block duration is set, although
            // enableKeyBlock still runs for a zero duration.
            int keyBlockSeconds = mEasController.getEasData().easkeyblockseconds;

            if (keyBlockSeconds > 0) {
                mEasCurtain.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isKeyBlockEnabled() {
        return mIsKeyBlockEnabled;
    }

    private void updateCrawlerHint() {
        if (mEasCrawlerHintContainer == null) {
            return;
        }

        // The hint follows the crawler's visibility. While keys are blocked, the unblocked hint is
        // hidden and its container is transparent; otherwise the hint shows on a translucent
        // background.
        if (mEasCrawler.getVisibility() == View.VISIBLE) {
            mEasCrawlerHintContainer.setVisibility(View.VISIBLE);

            if (isKeyBlockEnabled()) {
                mEasCrawlerHintUnblocked.setVisibility(View.GONE);
                mEasCrawlerHintContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                mEasCrawlerHintUnblocked.setVisibility(View.VISIBLE);
                mEasCrawlerHintContainer.setBackgroundColor(getResources()
                        .getColor(R.color.common_background_translucent_playback));
            }
        } else {
            mEasCrawlerHintContainer.setVisibility(View.GONE);
        }
    }

    private void onEasMenuKey() {
        // The panel is closed before the listener opens its menu, so the two do not overlap.
        hideEasInfo();

        if (mListener != null) {
            mListener.onEasMenuKey();
        }
    }

    /**
     * Optional; when null, changes in the panel's visibility are not reported.
     */
    private InfoVisibilityListener infoVisibilityListener;

    public void setInfoVisibilityListener(InfoVisibilityListener infoVisibilityListener){
        this.infoVisibilityListener = infoVisibilityListener;
    }

    /**
     * Called with true each time the panel is shown or its timeout restarts, and with false each
     * time it is hidden, even when it was already collapsed.
     */
    public interface InfoVisibilityListener{
        void onEasInfoVisible(boolean isVisible);
    }
}
