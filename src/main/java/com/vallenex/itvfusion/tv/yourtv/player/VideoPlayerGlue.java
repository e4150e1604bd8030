/*
 * Connects a Leanback transport-control row to a CustomPlayerAdapter and a PlaybackFragment. It
 * builds the row's primary buttons, which are multi-state actions kept in a fixed relative order.
 * It also builds the secondary menu actions: a LinkedHashMap holds them, and only its non-null
 * values are shown. Clicks and remote keys go to either the fragment or the player adapter. A
 * nested row presenter creates the view holder that the glue keeps in mSeekViewHolder, and seek,
 * focus and pad-in/pad-out calls delegate to it. That holder draws the seek-time overlay and
 * thumbnails, scales seek steps through the shared ProgressiveSkipHelper, and ends seeking a
 * configured delay after the last seek key is released.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.SeekPositionTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.PlaybackTransportRowSeekPresenter;
import androidx.leanback.widget.SeekBar;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.widget.OutlineSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SeekDataProvider;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.EmptyPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.SeekBarDecorator;
import com.vallenex.itvfusion.tv.yourtv.widget.SeekSpeedIndicatorView;
import com.vallenex.itvfusion.tv.yourtv.widget.ThumbSeekDirectionView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays selected media and handles Play/Pause/FastForward/Rewind.
 */
public class VideoPlayerGlue extends SeekPositionTransportControlGlue<CustomPlayerAdapter> {
    private final static String TAG = "VideoPlayerGlue";

    /**
     * MultiAction indices pick the drawable and label at the same array position.
     * PlayPauseAction's state 0 is the play entry and state 1 is the pause entry.
     */
    private static final int INDEX_PLAY = 0;
    private static final int INDEX_PAUSE = 1;
    /**
     * Base indices for the four-state stop and record buttons. Indices 0 and 1 are the normal
     * states, and adding 2 selects the same state drawn at alpha 130. The values must stay in step
     * with the array order in StopVideoAction and StartStopRecordingAction.
     */
    private static final int INDEX_STOP_VIDEO = 0;
    private static final int INDEX_RESTART_LIVE = 1;
    private static final int INDEX_STOP_RECORD = 1;
    private static final int INDEX_START_RECORD = 0;

    private boolean isToastInteractionDisabledVisible;

    /**
     * Read by the row presenter's onReappear. While true, a reappearing row moves focus to its
     * first button instead of using Leanback's default reappear handling.
     */
    private boolean focusPauseButton = true;

    /**
     * Shared with the view holder. It is started on each forward or backward step, its multiplier
     * scales getSeekInterval, and it is stopped in stopSeek.
     */
    public ProgressiveSkipHelper progressiveSkip;

    /**
     * Read once from preferences in the constructor. A value of zero or less turns off the delayed
     * auto-stop of seeking in scheduleStopSeek.
     */
    private final int mAutoSeekDelayMillis;
    private final PlaybackFragment playbackFragment;
    private final PipAction mPipAction;
    private final InappPipAction inappPipAction;
    private final RestartLiveAction mRestartLiveAction;
    private final PlayerAnalyticsAction playerAnalyticsAction;
    private final AudioAndSubtitlesAction audioAndSubtitlesAction;
    private final InfoAction mInfoAction;
    private final StartStopRecordingAction mRecordAction;
    private final PlayPauseAction mPlayPauseAction;
    private final StopVideoAction mStopVideoAction;
    private final ThirdPartyAppAction mThirdPartyAppAction;
    /**
     * Left-to-right order of the primary buttons. addPrimaryAction inserts a button right after
     * its nearest predecessor in this list that is currently shown, so the on-screen order holds
     * whatever order the buttons are added in.
     */
    private final List<PlaybackControlsRow.MultiAction> PRIMARI_BUTTONS_ORDER = new ArrayList<>();

    /**
     * Replaced each time createRowViewHolder runs and null until the row view exists. Several glue
     * methods check it for null before delegating.
     */
    private AutoStopSeekPlaybackTransportRowPresenter.AutoCancelSeekViewHolder mSeekViewHolder;

    /**
     * Caches the reflective lookup of Leanback's private mInSeek field. Once the lookup has
     * failed, the failure flag stops further attempts and isInSeek returns false.
     */
    private boolean mInSeekFieldFailed;
    private Field mInSeekField;
    /**
     * Stored by setStopVideoActionState. It gates toggleRestartLiveAction and is passed back in by
     * updateStopAction.
     */
    private boolean mRestartLiveActionEnabled;

    private Toast toastInteractionDisabled;
    /**
     * Installed as the seek provider only while the adapter reports that seeking is enabled.
     * Otherwise onSeekDataChanged clears the provider.
     */
    private SeekDataProvider mSeekProviderOnSeekEnabled;

    /**
     * Keyed by action id, with the action as value when shown or null when hidden. Calling put on
     * an existing key keeps its place in a LinkedHashMap, so the menu order fixed in the
     * constructor survives every show or hide.
     */
    private final LinkedHashMap<Long, Action> secondaryActionsMap = new LinkedHashMap<>();
    /**
     * Scratch list reused by getAvailableSecondaryActions. Each call clears and refills it, so a
     * returned reference changes on the next call.
     */
    private final List<Action> secondaryActions = new ArrayList<>();
    /**
     * Items match only by identity, and contents never count as equal. setItems therefore keeps
     * the same action instances but rebinds every one of them on each refresh.
     */
    private DiffCallback actionsDuffCallbacks = new DiffCallback() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return false;
        }
    };


    // Secondary actions (menu items) are registered in secondaryActionsMap in the constructor with a null value.
    // They are enabled/disabled by the setXXXXX functions, e.g. setHadAudioSubtitles(boolean hadAudioSubtitles)

    private List<Action> getAvailableSecondaryActions() {
        // Rebuilds the visible list from the map in insertion order and skips null values. For
        // example, if only info and PiP are non-null, the result is [info, PiP].
        secondaryActions.clear();
        for (Map.Entry<Long, Action> entry : secondaryActionsMap.entrySet()) {
            Action action = entry.getValue();
            if (action != null) {
                secondaryActions.add(action);
            }
        }
        return secondaryActions;
    }
        /**
         * Constructor for the glue.
     *
     * @param context
     * @param impl    Implementation to underlying media player.
     */
    VideoPlayerGlue(Activity context, CustomPlayerAdapter impl, PlaybackFragment playbackFragment) {
        // The base glue must be built first. Every action must exist before
        // initPrimaryButtonsOrderList, because that method stores these references and later
        // lookups compare them by equality.
        super(context, impl);
        this.playbackFragment = playbackFragment;
        mPipAction = new PipAction(context);
        inappPipAction = new InappPipAction(context);
        mRestartLiveAction = new RestartLiveAction(context);
        playerAnalyticsAction = new PlayerAnalyticsAction(context);
        audioAndSubtitlesAction = new AudioAndSubtitlesAction(context);
        mInfoAction = new InfoAction(context);
        mRecordAction = new StartStopRecordingAction(context);
        mPlayPauseAction = new PlayPauseAction(context);
        mStopVideoAction = new StopVideoAction(context);
        mThirdPartyAppAction = new ThirdPartyAppAction(context);
        mAutoSeekDelayMillis = PreferenceSetting.AUTO_SEEK_DELAY_MILLIS.getValueAsInt(context);
        progressiveSkip = new ProgressiveSkipHelper();
        initPrimaryButtonsOrderList();

        // Registers every menu key as hidden, and this order becomes the menu order: analytics,
        // audio/subtitles, info, PiP, in-app PiP. Later set calls only swap a key's value.
        secondaryActionsMap.put(playerAnalyticsAction.getId(), null);
        secondaryActionsMap.put(audioAndSubtitlesAction.getId(), null);
        secondaryActionsMap.put(mInfoAction.getId(), null);
        secondaryActionsMap.put(mPipAction.getId(), null);
        secondaryActionsMap.put(inappPipAction.getId(), null);
    }

    /**
     * The insertion order here is the button order used by findButtonIndexInPrimaryActionAdapter.
     */
    private void initPrimaryButtonsOrderList() {
        PRIMARI_BUTTONS_ORDER.add(mThirdPartyAppAction);
        PRIMARI_BUTTONS_ORDER.add(mPlayPauseAction);
        PRIMARI_BUTTONS_ORDER.add(mStopVideoAction);
        PRIMARI_BUTTONS_ORDER.add(mRestartLiveAction);
        PRIMARI_BUTTONS_ORDER.add(mRecordAction);
    }

    /**
     * Re-evaluates whether seeking is allowed after the base glue has taken the new metadata.
     */
    @Override
    protected void onMetadataChanged() {
        super.onMetadataChanged();
        onSeekDataChanged();
    }

    /**
     * Play-state changes can also change whether the adapter allows seeking, so seek data is
     * refreshed here too.
     */
    @Override
    protected void onPlayStateChanged() {
        super.onPlayStateChanged();
        onSeekDataChanged();
    }

    /**
     * Both the seek flag and the provider follow the adapter. For example, if isSeekEnabled()
     * returns false, seeking is disabled and the provider is set to null, so no seek data is
     * offered.
     */
    private void onSeekDataChanged() {
        boolean onSeekEnabled = getPlayerAdapter().isSeekEnabled();
        setSeekEnabled(onSeekEnabled);
        setSeekProvider(onSeekEnabled ? mSeekProviderOnSeekEnabled : null);
    }

    /**
     * Convenience overload that draws a glyph with the standard white text on the common
     * background.
     */
    private static TextDrawable createTextDrawable(Context context, String text) {
        return createTextDrawable(context, text, R.color.white_text, R.color.common_background);
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        EmptyPresenter detailsPresenter = new EmptyPresenter();
        AutoStopSeekPlaybackTransportRowPresenter seekPresenter = new AutoStopSeekPlaybackTransportRowPresenter(detailsPresenter);
        seekPresenter.setDescriptionPresenter(detailsPresenter);
        seekPresenter.setSeekBarColors(ContextCompat.getColor(getContext(), R.color.seekbar_background),
                ContextCompat.getColor(getContext(), R.color.seekbar_progress),
                ContextCompat.getColor(getContext(), R.color.seekbar_progress_no_focus),
                ContextCompat.getColor(getContext(), R.color.seekbar_secondary_progress),
                ContextCompat.getColor(getContext(), R.color.seekbar_divider));
        return seekPresenter;
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        super.onCreateSecondaryActions(secondaryActionsAdapter);
        secondaryActionsMap.put(mPipAction.getId(), TvUtils.supportsPictureInPicture(getContext()) ? mPipAction : null);

        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);
        primaryActionsAdapter.replace(INDEX_PLAY, mPlayPauseAction);
    }

    @Override
    public void onActionClicked(Action action) {
        FragmentActivity context = (FragmentActivity) getContext();
        boolean inFreePreview = playbackFragment.isProgramInFreePreview();

        if (action.getId() == inappPipAction.getId()) {
            playbackFragment.activateDeactivateInappPip();

        } else if (action.getId() == mPipAction.getId()) {
            context.enterPictureInPictureMode();

        } else if (action.getId() == audioAndSubtitlesAction.getId()) {
            playbackFragment.displayAudioAndSubtitleOptions();

        } else if (action.getId() == mRestartLiveAction.getId() && !inFreePreview) {
            toggleRestartLiveAction();

        } else if (action.getId() == mInfoAction.getId()) {
            playbackFragment.onInfoButtonClick();

        } else if (action.getId() == mRecordAction.getId() && !inFreePreview) {
            toggleRecordingState();

        } else if ((action.getId() == mPlayPauseAction.getId() ||
                action instanceof PlaybackControlsRow.PlayPauseAction) && !inFreePreview) {
            togglePlayPause(action);

        } else if (action.getId() == mStopVideoAction.getId() && !inFreePreview) {
            toggleStopActionState();

        }else if (action.getId() == mThirdPartyAppAction.getId()) {
            playbackFragment.launchApplication();

        } else if (action.getId() == playerAnalyticsAction.getId()) {
            playbackFragment.onPlayerAnalyticsButtonClick();
        }
    }

    /**
     * Does nothing unless the last setStopVideoActionState call passed true. Otherwise it restarts
     * the program and then calls setStopVideoActionState(false), which closes this gate and moves
     * the stop button to its alpha-130 variant.
     */
    public void toggleRestartLiveAction() {
        if (!mRestartLiveActionEnabled) {
            return;
        }
        getPlayerAdapter().playRestartTv();
        setStopVideoActionState(false);
    }

    /**
     * Focuses the first button in the controls row. That is play/pause unless the third-party
     * button, which comes first in the order list, is shown. Returns false when there is no
     * holder, the fragment is not in front, or the guidance fragment is attached.
     */
    public boolean focusOnPlayPauseButton() {
        if (mSeekViewHolder != null && !isPlaybackCovered(playbackFragment.getActivity())) {
            return mSeekViewHolder.focusAndSelectFirstButton();
        }
        return false;
    }

    /**
     * The action argument is not read by togglePlayPause, so null is passed. Focus is restored
     * afterwards so the remote can keep working the buttons.
     */
    public void togglePlayPauseFromKeyCode(FragmentActivity context) {
        togglePlayPause(null);
        focusOnPlayPauseButton();
    }

    /**
     * Toggles only when the player is paused, so repeated play keys have no further effect.
     */
    public void playFromKeyCode(FragmentActivity context) {
        if (!isPlaying()) {
            togglePlayPauseFromKeyCode(context);
        }
    }

    /**
     * Toggles only while the player is playing, so a pause key on a paused player does nothing.
     */
    public void pauseFromKeyCode(FragmentActivity context) {
        if (isPlaying()) {
            togglePlayPauseFromKeyCode(context);
        }
    }

    /**
     * When the fragment does not allow pausing, a toast is shown and playback continues. The
     * button index is read back from isPlaying() after the call rather than flipped, so it shows
     * the state the player reports.
     */
    private void togglePlayPause(Action action) {
        if (isPlaying()) {
            if (playbackFragment.isPauseEnabled()) {
                pause();
            } else {
                playbackFragment.showInteractionDisabledToast();
            }
        } else {
            play();
            ItvLog.d(TAG, "[PLAY] getCurrentPosition()=" + getCurrentPosition());
        }
        mPlayPauseAction.setIndex(isPlaying() ? INDEX_PAUSE : INDEX_PLAY);
        notifyActionChanged(mPlayPauseAction, getPrimaryActionsAdapter());
    }

    /**
     * True for time-shifted playback, which the stop button can return to live TV instead of
     * stopping.
     */
    private boolean isPlayingCatchupOrRestart() {
        return playbackFragment.isRestartTv() || playbackFragment.isCatchupTV();
    }

    private boolean isTrailer() {
        return playbackFragment.isTrailer();
    }

    /**
     * Parsed as (!catchup && !NPLT) || autotune-stop. For example, catch-up with autotune disabled
     * stops and shows info. Restart TV or NPLT-only playback returns to live and refocuses the
     * first button.
     */
    private void toggleStopActionState() {
        boolean isCatchupOrRestart = isPlayingCatchupOrRestart();
        boolean toNPLT = isPlayingNPLTOnly();
        if (!isCatchupOrRestart && !toNPLT || shouldStopBecauseOfAutotuneSetting()) {
            playbackFragment.stopAndShowInfo();
        } else {
            // End playback of archived content.
            getPlayerAdapter().playLiveTv();
            focusOnPlayPauseButton();
        }
    }

    /**
     * Acts on the button's current state. Index 0 starts recording and index 1 stops it. The
     * dimmed indices 2 and 3 match neither case, so the button is only repainted.
     */
    public void toggleRecordingState() {
        switch (mRecordAction.getIndex()) {
            case INDEX_START_RECORD:
                playbackFragment.startRecording();
                break;
            case INDEX_STOP_RECORD:
                playbackFragment.stopRecording();
                break;
        }
        notifyActionChanged(mRecordAction, getPrimaryActionsAdapter());
    }

    /**
     * Returns true when the stop key was handled. If the stop button is shown, it toggles. If the
     * restart button is shown instead, it toggles only for catch-up/restart, or for NPLT-only
     * content in NPLT mode. Smart-highlight playback is handled in any case, and everything else
     * returns false.
     */
    public boolean toggleStopFromKeyCode() {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        int index = (primaryActionsAdapter != null) ? primaryActionsAdapter.indexOf(mStopVideoAction) : -1;
        if (index >= 0) {
            toggleStopActionState();
            return true;
        } else {
            int indexRestart = (primaryActionsAdapter != null) ? primaryActionsAdapter.indexOf(mRestartLiveAction) : -1;
            if (indexRestart >= 0) {

                if (isPlayingCatchupOrRestart()
                        || (isPlayingNPLTOnly() && (playbackFragment.getCurrentPlayMode() == PlayMode.NPLT))) {
                    toggleStopActionState();
                    return true;
                }
            }
        }
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();
        if (currentPlayback != null && currentPlayback instanceof ItvSmartHighlightObject) {
            toggleStopActionState();
            return true;
        }
        return false;
    }

    /**
     * The base state comes from getStopVideoState, and passing false adds 2 for the dimmed
     * variant. For example, live TV (0) with false gives index 2, a dimmed stop. Catch-up with
     * autotune on (1) with true gives index 1, the live-TV label at full opacity.
     */
    void setStopVideoActionState(boolean isRestartLive) {
        mRestartLiveActionEnabled = isRestartLive;
        int idx = getStopVideoState();
        if (!isRestartLive) {
            idx += 2;
        }
        mStopVideoAction.setIndex(idx);
        notifyActionChanged(mStopVideoAction, getPrimaryActionsAdapter());
    }

    /**
     * Recomputes the stop state only when the stop button is shown, and reuses the last
     * restart-live flag.
     */
    void updateStopAction() {
        if (getPrimaryActionsAdapter().indexOf(mStopVideoAction) >= 0) {
            setStopVideoActionState(mRestartLiveActionEnabled);
        }
    }

    /**
     * Ends the current seek through the view holder. This also stops progressive skip. Nothing
     * happens before the row exists.
     */
    public void stopSeek() {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.stopSeek();
        }
    }

    /**
     * Reads Leanback's private seek flag through the holder, and gives false when there is no
     * holder.
     */
    public boolean isInSeek() {
        return (mSeekViewHolder != null) && mSeekViewHolder.isInSeek();
    }

    /**
     * Resyncs the play/pause icon with the player's actual state without toggling it.
     */
    public void refreshPlayPauseActionState() {
        mPlayPauseAction.setIndex(getPlayPauseState());
        notifyActionChanged(mPlayPauseAction, getPrimaryActionsAdapter());

    }

    /**
     * Returns false when the record button is not shown or the row has not been created.
     */
    public boolean focusOnRecordButton() {
        int index = getPrimaryActionsAdapter().indexOf(mRecordAction);
        return (index >= 0) && (mSeekViewHolder != null) && mSeekViewHolder.requestFocusInControlsRow(index);
    }

    /**
     * The values are seconds, and the holder converts them to milliseconds. Calls made before the
     * holder exists are dropped.
     */
    public void setPadinPadout(int padinMs, int padoutMs) {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.setPadinPadout(padinMs, padoutMs);
        }
    }

    /**
     * An empty or null speed text means fast-forward/rewind has ended, so the seek-time overlay
     * closes and seeking stops. Any other text keeps the overlay open and shows the speed.
     */
    public void onFastForwardRewindStateChanged(String speedText, boolean enabled) {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.setSeekSpeedText(speedText, enabled);

            if (TextUtils.isEmpty(speedText)) {
                mSeekViewHolder.exitShowSeekTimeMode();
                mSeekViewHolder.stopSeek();
            } else {
                mSeekViewHolder.enterShowSeekTimeMode();
            }
        }
    }

    private static TextDrawable createTextDrawable(Context context, String text, int textColorResId, int bgColorResId) {
        return new TextDrawable(context, text, textColorResId, bgColorResId);
    }

    /**
     * Alpha uses the Drawable range 0–255. The buttons use 130 for their dimmed variants.
     */
    private static TextDrawable createTextDrawable(Context context, String text, int textColorResId, int bgColorResId,
                                                   int alpha) {
        TextDrawable drawable = createTextDrawable(context, text, textColorResId, bgColorResId);
        drawable.setAlpha(alpha);
        return drawable;
    }

    /**
     * Single-state menu action whose click puts the whole activity into system picture-in-picture
     * mode.
     */
    private static class PipAction extends Action {
        PipAction(Context context) {
            super(R.id.pip_mode_action);
            setLabel1(context.getString(R.string.picture_in_picture));
            setIcon(createTextDrawable(context, "\ue9d9"));
        }
    }

    /**
     * Two-state action in which both states share one glyph. Only the label differs, with the
     * inactive label prefixed by "-".
     */
    private static class InappPipAction extends PlaybackControlsRow.MultiAction {
        InappPipAction(Context context) {
            super(R.id.inapp_pip_mode_action);
            TextDrawable mAsActiveDrawble = createTextDrawable(context, "\ue9d9");
            TextDrawable mAsInActiveDrawble = createTextDrawable(context, "\ue9d9");
            //the same drawable is used for both forms.

            String mAsActiveLabel  = context.getString(R.string.inapp_button_label);
            String mAsInActiveLabel  = "-"+ context.getString(R.string.inapp_button_label);
            setDrawables(new Drawable[] {
                    mAsActiveDrawble,
                    mAsInActiveDrawble
            });
            setLabels(new String[] {
                    mAsActiveLabel,
                    mAsInActiveLabel
            });
        }
    }

    /**
     * Declared as a MultiAction but set up with only a label and an icon. Clicks reach
     * toggleRestartLiveAction.
     */
    private static class RestartLiveAction extends PlaybackControlsRow.MultiAction {
        RestartLiveAction(Context context) {
            super(R.id.restart_live_action);
            setLabel1(context.getString(R.string.restart_btn));
            setIcon(createTextDrawable(context, "\ue960"));
        }
    }

    private static class AudioAndSubtitlesAction extends Action {
        AudioAndSubtitlesAction(Context context) {
            super(R.id.audio_and_subtitles_action);
            setLabel1(context.getString(R.string.audio_and_subtitles));
            setIcon(createTextDrawable(context, "\ue96d"));
        }
    }

    private static class PlayerAnalyticsAction extends Action {
        PlayerAnalyticsAction(Context context) {
            super(R.id.player_analytics_action);
            setLabel1(context.getString(R.string.playback_action_player_analytics));
            setIcon(createTextDrawable(context, "\ue98d"));
        }
    }

    private static class InfoAction extends Action {
        InfoAction(Context context) {
            super(R.id.show_info_action);
            setLabel1(context.getString(R.string.playback_action_info));
            setIcon(createTextDrawable(context, "\ue90f"));
        }
    }

    /**
     * States 0 and 1 are start and stop, and stop is drawn in the error color. States 2 and 3
     * repeat them at alpha 130 with the same labels, as selected by setRecordable when recording
     * is not enabled.
     */
    private static class StartStopRecordingAction extends PlaybackControlsRow.MultiAction {
        StartStopRecordingAction(Context context) {
            super(R.id.start_stop_recording_action);

            setDrawables(new Drawable[]{
                    createTextDrawable(context, "\ue950", R.color.white_text, R.color.common_background),
                    createTextDrawable(context, "\ue950", R.color.error_message_background_color, R.color.error_message_background_color),
                    createTextDrawable(context, "\ue950", R.color.white_text, R.color.common_background, 130),
                    createTextDrawable(context, "\ue950", R.color.error_message_background_color, R.color.error_message_background_color, 130),
            });

            String startRecord = context.getString(R.string.record);
            String stopRecording = context.getString(R.string.stop_recording);
            String start2Record = startRecord;
            String stop2Recording = stopRecording;

            setLabels(new String[]{
                    startRecord,
                    stopRecording,
                    start2Record,
                    stop2Recording
            });

        }
    }

    /**
     * Starts at INDEX_PAUSE, the pause entry. togglePlayPause and refreshPlayPauseActionState
     * correct it from isPlaying().
     */
    private static class PlayPauseAction extends PlaybackControlsRow.MultiAction {
        PlayPauseAction(Context context) {
            super(R.id.play_pause_action);
            setLabels(new String[]{
                    context.getString(R.string.generic_btn_play),
                    context.getString(R.string.generic_btn_pause)
            });
            setDrawables(new Drawable[]{
                    createTextDrawable(context, "\ue9b4"),
                    createTextDrawable(context, "\ue9b0")
            });
            setIndex(INDEX_PAUSE);
        }
    }

    /**
     * States 0 and 1 label the button as stop or as a return to live TV, and share one glyph.
     * States 2 and 3 are the same at alpha 130, chosen by setStopVideoActionState(false).
     */
    private static class StopVideoAction extends PlaybackControlsRow.MultiAction {
        StopVideoAction(Context context) {
            super(R.id.stop_video_action);
            final String stopTv = context.getString(R.string.playback_action_stop);
            final String liveTv = context.getString(R.string.live_tv);
            final String stop2Tv = stopTv;
            final String live2Tv = liveTv;

            setDrawables(new Drawable[]{
                                createTextDrawable(context, "\ue9b2", R.color.white_text, R.color.common_background),
                                createTextDrawable(context, "\ue9b2", R.color.white_text, R.color.common_background),
                                createTextDrawable(context, "\ue9b2", R.color.white_text, R.color.common_background, 130),
                                createTextDrawable(context, "\ue9b2", R.color.white_text, R.color.common_background, 130),
            });
            setLabels(new String[]{
                                stopTv,
                                liveTv,
                                stop2Tv,
                                live2Tv,
            });
        }
    }

    /**
     * Starts with a default glyph. setHasThirdPartyAppBtn later sets its label, and
     * setThirdPartyAppIcon replaces its icon.
     */
    private static class ThirdPartyAppAction extends PlaybackControlsRow.MultiAction {
        ThirdPartyAppAction(Context context) {
            super(R.id.third_party_app_action);
            setIcon(createTextDrawable(context, "\ue9b9"));
        }
    }

    /**
     * Before the restart button is removed, focus moves to the first button if the restart button
     * held it, so focus does not stay on a view that is gone. Adding the button is idempotent
     * through addPrimaryAction.
     */
    void setHasRestartLiveAction(boolean hasRestartLiveAction) {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        if (hasRestartLiveAction) {
            addPrimaryAction(mRestartLiveAction);
        } else {
            if (mSeekViewHolder != null &&
                    mSeekViewHolder.isViewFocusedInControlsRow(primaryActionsAdapter.indexOf(mRestartLiveAction))) {
                mSeekViewHolder.focusAndSelectFirstButton();
            }
            primaryActionsAdapter.remove(mRestartLiveAction);
        }
    }

    /**
     * Shows or hides the audio/subtitles menu entry. Its menu position stays the one set in the
     * constructor.
     */
    void setHadAudioSubtitles(boolean hadAudioSubtitles) {

        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(audioAndSubtitlesAction.getId(), hadAudioSubtitles ? audioAndSubtitlesAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
    }

    /**
     * True while the audio/subtitles entry is hidden.
     */
    public boolean isAudioAndSubtitlesActionValueNull() {
        return secondaryActionsMap.get(audioAndSubtitlesAction.getId()) == null;
    }

    /**
     * Shows or hides the analytics menu entry, and rebuilds the adapter from the map.
     */
    void setShowPlayerAnalyticsButton(boolean isVisible) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(playerAnalyticsAction.getId(), isVisible ? playerAnalyticsAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
    }
    
    //stop video action is shown only when there's something to stop
    void setStopVideoAction(PlayMode currentPlayMode) {
        boolean show = false;
        if (currentPlayMode != null) {
            switch (currentPlayMode) {
                case CUTV:
                    show = playbackFragment.getCurrentPlayback() instanceof ItvTvAssetObject||
                            playbackFragment.getCurrentPlayback() instanceof VodAsset||
                            playbackFragment.getCurrentPlayback() instanceof ItvSmartHighlightObject;
                    break;
                case NPLT:
                    show = isPlayingNPLTOnly();
                    break;
                case VOD:
                case RECORDING:
                case RESTART_TV :
                case TRAILER:
                    show = true;
                    break;
                default:
                    break;
            }
        }
        if (show) {
            addPrimaryAction(mStopVideoAction);
        } else {
            removePrimaryAction(mStopVideoAction);
        }
    }

    /**
     * The record button is shown only when the program is recordable. Its state is chosen from
     * whether it is recording, plus 2 when not enabled. For example, recording=true and
     * enabled=false gives 1 + 2 = 3, the dimmed stop-recording state.
     */
    void setRecordable(boolean recordable, boolean recording, boolean enabled) {
        int idx = recording ? INDEX_STOP_RECORD : INDEX_START_RECORD;
        if (recordable) {
            if (!enabled) {
                idx += 2;
            }
            mRecordAction.setIndex(idx);
            addPrimaryAction(mRecordAction);
        } else {
            removePrimaryAction(mRecordAction);
        }
    }

    /**
     * The given string becomes the button's label. The button is inserted at its ordered slot,
     * which is the first slot.
     */
    public void setHasThirdPartyAppBtn(boolean hasThirdPartyAppBtn, String icon) {
        getPrimaryActionsAdapter();
        if (hasThirdPartyAppBtn) {
            mThirdPartyAppAction.setLabel1(icon);
            addPrimaryAction(mThirdPartyAppAction);
        } else {
            removePrimaryAction(mThirdPartyAppAction);
        }
    }

    /**
     * Both accessors cast the controls row's adapters to ArrayObjectAdapter, because items are
     * added, removed and replaced by index.
     */
    private ArrayObjectAdapter getPrimaryActionsAdapter() {
        return (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();
    }

    private ArrayObjectAdapter getSecondaryActionsAdapter() {
        return (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter();
    }

    /**
     * Adds the action only when it is absent, at the slot given by PRIMARI_BUTTONS_ORDER. It
     * notifies in every case, so a changed state index on a button already shown is redrawn.
     */
    private void addPrimaryAction(PlaybackControlsRow.MultiAction action) {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        if (primaryActionsAdapter.indexOf(action) == -1) {
            primaryActionsAdapter.add(findButtonIndexInPrimaryActionAdapter(action), action);
        }
        notifyActionChanged(action, primaryActionsAdapter);
    }

    /**
     * Removing an action that is not in the adapter leaves it unchanged.
     */
    private void removePrimaryAction(PlaybackControlsRow.MultiAction action) {
        getPrimaryActionsAdapter().remove(action);
    }

    /**
     * Rebinds only the one slot that holds the action. A null adapter or an action that is not
     * shown is ignored.
     */
    private void notifyActionChanged(PlaybackControlsRow.MultiAction action, ArrayObjectAdapter primaryActionsAdapter) {
        if (primaryActionsAdapter != null) {
            int index = primaryActionsAdapter.indexOf(action);
            if (index >= 0) {
                primaryActionsAdapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    /**
     * Shows or hides the info menu entry, keeping the menu order from the constructor.
     */
    void setHasInfoBtn(boolean hasInfoBtn) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(mInfoAction.getId(), hasInfoBtn ? mInfoAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
    }

    /**
     * Used by onSeekDataChanged only while the adapter allows seeking.
     */
    public void setSeekProviderOnSeekEnabled(SeekDataProvider seekProvider) {
        mSeekProviderOnSeekEnabled = seekProvider;
    }

    /**
     * icon2 takes precedence over icon. When icon2 is non-null, it is drawn as text if
     * TextDrawable supports it, or the default glyph is used if not. When icon2 is null, icon is
     * used, and the default glyph replaces a null icon. The button is then redrawn if shown.
     */
    public void setThirdPartyAppIcon(Context context, Drawable icon, String icon2) {
        if (mThirdPartyAppAction != null) {
            Drawable drawable = icon;
            if (icon2 != null) {
                if (TextDrawable.isSupported(context, icon2)) {
                    drawable = createTextDrawable(context, icon2, R.color.white_text, R.color.common_background);
                } else {
                    drawable = createTextDrawable(context, "\ue9b9");
                }
            }
            if (drawable == null) {
                drawable = createTextDrawable(context, "\ue9b9");
            }
            mThirdPartyAppAction.setIcon(drawable);
        }
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        notifyActionChanged(mThirdPartyAppAction, primaryActionsAdapter);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = super.onKey(v, keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        mSeekViewHolder.scheduleStopSeek();
                        break;
                    case KeyEvent.ACTION_DOWN:
                        mSeekViewHolder.cancelStopSeek();
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * True only when the playback has NPLT as its only enabled mode and a channel can be resolved
     * for it.
     */
    private boolean isPlayingNPLTOnly() {
        CommonInfo info = playbackFragment.getCurrentPlayback();
        TvChannel channel = FullScreenPlaybackInfo.getChannel(info);
        return PlaybackUtils.hasOnlyNPLTEnabled(info) && channel != null;
    }

    /**
     * Maps the player's state to a button index: the pause entry while playing, the play entry
     * otherwise.
     */
    private int getPlayPauseState() {
        return (isPlaying() ? INDEX_PAUSE : INDEX_PLAY);
    }

    /**
     * The player counts as covered when the fragment is not in front or a guidance fragment is
     * attached. In either case focus requests are skipped.
     */
    private boolean isPlaybackCovered(FragmentActivity context) {
        return !playbackFragment.isPlaybackToFront()
                || context.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG) != null;

    }

    /**
     * Gives the stop state for content that can only be stopped: catch-up blocked by the autotune
     * setting, live TV, VOD or recordings, trailers and smart highlights. Any other content, such
     * as restart TV or catch-up with autotune on, gets the return-to-live state.
     */
    private int getStopVideoState() {
        int idx = INDEX_RESTART_LIVE;
        CommonInfo playback = playbackFragment.getCurrentPlayback();
        boolean liveTv = playbackFragment.isLiveTv();
        if (shouldStopBecauseOfAutotuneSetting()
                || liveTv || PlaybackUtils.isVodOrRecording(playback) || isTrailer()
                || (playback instanceof ItvSmartHighlightObject)) {
            idx = INDEX_STOP_VIDEO;
        }
        return idx;
    }

    /**
     * True only for catch-up playback while live autotune is disabled. In that case the stop
     * button stops playback instead of returning to live TV.
     */
    private boolean shouldStopBecauseOfAutotuneSetting() {
        boolean isLive = LiveAutotuneHelper.Companion.enabled();
        return !isLive && playbackFragment.isCatchupTV();
    }

    /**
     * Player-level rewind and fast-forward, as opposed to the seek-bar steps in onBackward and
     * onForward.
     */
    public void rewind() {
        getPlayerAdapter().rewind();
    }

    public void fastForward() {
        getPlayerAdapter().fastForward();
    }

    /**
     * Seek-bar step, which goes through the holder's checks and progressive-skip scaling.
     */
    public void onForward() {
        mSeekViewHolder.onForward();
    }

    public void onBackward() {
        mSeekViewHolder.onBackward();
    }

    public void setFocusPauseButton(boolean value) {
        focusPauseButton = value;
    }

    public boolean isFocusPauseButton() {
        return focusPauseButton;
    }

    /**
     * PlaybackTransportRowPresenter whose view holder stops seeking automatically after a delay.
     */
    class AutoStopSeekPlaybackTransportRowPresenter extends PlaybackTransportRowSeekPresenter {

        private final Presenter detailsPresenter;

        /**
         * Kept so that a view holder created later by createRowViewHolder gets the same seek-bar
         * colors.
         */
        private int seekbarBackgroundColor;
        private int seekbarProgressColor;
        private int seekbarProgressColorNoFocus;
        private int seekbarSecondaryProgressColor;
        private int seekbarDividerColor;

        AutoStopSeekPlaybackTransportRowPresenter(Presenter detailsPresenter) {
            this.detailsPresenter = detailsPresenter;
        }

        /**
         * While focusPauseButton is set and the row view has focus, focus returns to the first
         * button instead of running the base reappear handling.
         */
        @Override
        public void onReappear(RowPresenter.ViewHolder vh) {
            if (isFocusPauseButton()) {
                if (((ViewHolder) vh).view.hasFocus() && (mSeekViewHolder != null)) {
                    mSeekViewHolder.focusAndSelectFirstButton();
                }
            } else {
                super.onReappear(vh);
            }
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
            super.onBindRowViewHolder(vh, item);
            if (vh instanceof AutoCancelSeekViewHolder) {
                ((AutoCancelSeekViewHolder) vh).setCurrentPosition(getPlayerAdapter().getCurrentPosition());
            }
            vh.setOnKeyListener(VideoPlayerGlue.this);
        }

        @Override
        protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
            super.onUnbindRowViewHolder(vh);
            vh.setOnKeyListener(null);
        }

        @Override
        protected ViewHolder createRowViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.lb_playback_transport_controls_row, parent, false);
            mSeekViewHolder = new AutoCancelSeekViewHolder(v, detailsPresenter);
            initRowPrivate(mSeekViewHolder);
            setSeekBarColors(seekbarBackgroundColor, seekbarProgressColor, seekbarProgressColorNoFocus,
                    seekbarSecondaryProgressColor, seekbarDividerColor);
            return mSeekViewHolder;
        }

        /**
         * A failed reflective call is only logged, and the holder is still returned without that
         * setup.
         */
        private void initRowPrivate(ViewHolder vh) {
            try {
                Method initRow = PlaybackTransportRowPresenter.class.getDeclaredMethod("initRow", ViewHolder.class);
                initRow.setAccessible(true);
                initRow.invoke(this, vh);
            } catch (Exception e) { //NOSONAR
                ItvLog.d("TransportRowPresenter", "Can't invoke initRow()", e);
            }
        }

        /**
         * Stores the colors for future holders and applies them at once to the current holder, if
         * there is one.
         */
        public void setSeekBarColors(int seekbarBackgroundColor, int seekbarProgressColor,
                                     int seekbarProgressColorNoFocus, int seekbarSecondaryProgressColor,
                                     int seekbarDividerColor) {
            this.seekbarBackgroundColor = seekbarBackgroundColor;
            this.seekbarProgressColor = seekbarProgressColor;
            this.seekbarProgressColorNoFocus = seekbarProgressColorNoFocus;
            this.seekbarSecondaryProgressColor = seekbarSecondaryProgressColor;
            this.seekbarDividerColor = seekbarDividerColor;
            if (mSeekViewHolder != null) {
                mSeekViewHolder.setSeekBarColors(seekbarBackgroundColor, seekbarProgressColor, seekbarProgressColorNoFocus,
                        seekbarSecondaryProgressColor, seekbarDividerColor);
            }
        }

        /**
         * Seek-bar row view holder that adds a seek-time overlay with optional thumbnails, a speed
         * indicator, and pad-in/pad-out markers. It also adds progressive seek steps, delayed
         * auto-stop, and focus helpers. It receives seek-state changes from
         * CustomPlaybackTransportRowView through the Callbacks interface.
         */
        class AutoCancelSeekViewHolder extends SeekViewHolder implements CustomPlaybackTransportRowView.Callbacks {

            private SeekSpeedIndicatorView seekSpeedIndicatorView;
            private View seekTimeParent;
            private View thumbnailImageView;
            private TextView seekTime;
            private SeekBar seekBar;
            private CustomPlaybackTransportRowView customPlaybackTransportRowView;
            private ThumbSeekDirectionView thumbSeekDirectionIndication;
            private View controlsDoc1;
            private View controlsDoc2;
            private View mRootView;
            /**
             * A single runnable instance, so removeCallbacks in cancelStopSeek matches the one
             * posted by scheduleStopSeek.
             */
            private Runnable stopSeekRunnable = this::stopSeek;
            /**
             * True while the overlay is shown. It makes entering and leaving the seek-time mode
             * idempotent.
             */
            private boolean showingSeekTime;
            /**
             * Position label text captured when seek-time mode starts. The bar label keeps this
             * text while the overlay shows the moving time.
             */
            private String positionStringBeforeShowSeekTime;
            private StringBuilder tempBuilder = new StringBuilder();
            /**
             * Set in onSetDurationLabel. It decides whether position labels include an hours
             * field.
             */
            private boolean durationHasHours;
            /**
             * Its maximum comes from the duration callback in milliseconds, and its pads come from
             * setPadinPadout converted to milliseconds.
             */
            private PadinPadoutHelper padHelper = new PadinPadoutHelper(0L, 0L, 0L); // 0 replaced later
            /**
             * Read once per holder. It decides whether thumbnails can be shown and whether seek
             * steps continue during fast-forward/rewind.
             */
            private final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();

            /**
             * The overlay time is rebuilt into this reused builder and outlined with one shared
             * span.
             */
            private final OutlineSpan mOutlineSpan = new OutlineSpan();
            private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

            /**
             * Any of the looked-up views may be absent from the layout, and several methods check
             * them for null. Registering the callbacks routes seek-state changes to
             * seekStateChanged.
             */
            public AutoCancelSeekViewHolder(View view, Presenter presenter) {
                super(view, presenter);
                mRootView = view;
                seekBar =  view.findViewById(R.id.playback_progress);
                seekSpeedIndicatorView = mRootView.findViewById(R.id.seek_speed_indicator);
                seekTimeParent = mRootView.findViewById(R.id.seek_thumbnail_view_parent);
                seekTime = mRootView.findViewById(R.id.seek_time);
                thumbSeekDirectionIndication = mRootView.findViewById(R.id.thumb_seek_direction_indication);
                controlsDoc1 = mRootView.findViewById(R.id.controls_dock);
                controlsDoc2 = mRootView.findViewById(R.id.secondary_controls_dock);
                customPlaybackTransportRowView = mRootView.findViewById(R.id.transport_row);
                Resources resources = mRootView.getResources();
                mOutlineSpan.setOutlineColor(resources.getColor(R.color.seekbar_thumbnail_time_text_outline_color));
                mOutlineSpan.setOutlineStrokeWidth(resources.getDimension(R.dimen.seekbar_thumbnail_time_text_outline_stroke_width));

                if (customPlaybackTransportRowView != null) {
                    customPlaybackTransportRowView.setCallbacks(this);
                }

                initSeekTime(CONFIG_USE_THUMBS);
            }

            /**
             * The thumbnail view is a child of the overlay parent. Without thumbnail support it is
             * hidden at once, together with the direction arrow.
             */
            private void initSeekTime(boolean useThumbs) {
                thumbnailImageView = seekTimeParent != null ? seekTimeParent.findViewById(R.id.seek_thumbnail_view) : null;
                if(!useThumbs) {
                    hideThumbnails();
                }
            }

            @Override
            public void setCurrentPosition(long pos) {
                super.setCurrentPosition(pos);
            }

            /**
             * Looks up Leanback's private mInSeek field once and caches it. If the lookup fails,
             * the failed flag stops retries. Any failure to get the field or read its value yields
             * false.
             */
            public boolean isInSeek() {
                if (mInSeekField == null && !mInSeekFieldFailed) {
                    try {
                        mInSeekField = PlaybackTransportRowPresenter.ViewHolder.class.getDeclaredField("mInSeek");
                        mInSeekField.setAccessible(true);
                    } catch (NoSuchFieldException e) { //NOSONAR
                        ItvLog.e("TransportRowPresenter", "Can't get mInSeekField", e);
                        mInSeekFieldFailed = true;
                    }
                }
                if (mInSeekField != null) {
                    try {
                        return (boolean) mInSeekField.get(this);
                    } catch (IllegalAccessException e) { //NOSONAR
                        ItvLog.e("TransportRowPresenter", "Can't get mInSeekField value", e);
                        return false;
                    }
                }
                return false;
            }

            /**
             * Progressive skip is stopped first so the next seek starts at the base step. Passing
             * false as the cancelled flag finishes the seek instead of cancelling it.
             */
            public void stopSeek() {
                ItvLog.d("TransportRowPresenter", "stopSeek()");
                progressiveSkip.stopProgressiveSkip();
                super.stopSeek(false);
            }

            void cancelStopSeek() {
                mRootView.removeCallbacks(stopSeekRunnable);
            }

            /**
             * Any pending stop is removed first, so only the latest key release counts.
             */
            void scheduleStopSeek() {
                if (mAutoSeekDelayMillis > 0) {
                    cancelStopSeek();
                    mRootView.postDelayed(stopSeekRunnable, mAutoSeekDelayMillis);
                }
            }

            /**
             * Returns false when the custom row view is absent.
             */
            public boolean isViewFocusedInControlsRow(int buttonIndex) {
                if (customPlaybackTransportRowView != null) {
                    return customPlaybackTransportRowView.isViewFocusedInControlsRow(buttonIndex);
                } else {
                    return false;
                }
            }

            public boolean requestFocusInControlsRow(int buttonIndex) {
                return customPlaybackTransportRowView != null && customPlaybackTransportRowView.requestFocusInControlsRow(buttonIndex);
            }

            /**
             * Slot 0 is the first shown primary button, which depends on which buttons are
             * present.
             */
            public boolean focusAndSelectFirstButton() {
                return requestFocusInControlsRow(0);
            }

            /**
             * Focus entering the row always goes to the first button.
             */
            @Override
            public boolean onRequestFocusInDescendants() {
                return focusAndSelectFirstButton();
            }

            @Override
            protected void onSetDurationLabel(long totalTimeInMs) {
                durationHasHours = (totalTimeInMs / 3600000) > 0;
                padHelper.setMax(totalTimeInMs);
                if (getDurationView() != null) {
                    TvUtils.formatTime(padHelper.getProgramDuration(), tempBuilder, false);
                    getDurationView().setText(tempBuilder.toString());
                }
                updateSeekBarPadinPadout();
            }

            @Override
            protected void onSetCurrentPositionLabel(long current) {
                if (getCurrentPositionView() != null) {
                    TvUtils.formatTime(padHelper.getCurrentTime(current), tempBuilder, durationHasHours);
                    tempBuilder.insert(0, padHelper.getCurrentTimeSign(current));

                    if(getPlayPauseState() == INDEX_PAUSE) {
                        getCurrentPositionView().setText(showingSeekTime ? positionStringBeforeShowSeekTime : tempBuilder.toString());
                    }

                    if (showingSeekTime) {
                        mSpanBuilder.replace(0, mSpanBuilder.length(), tempBuilder.toString());
                        mSpanBuilder.setSpan(mOutlineSpan, 0, mSpanBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        seekTime.setText(mSpanBuilder, TextView.BufferType.SPANNABLE);
                        seekTimeParent.post(this::updateSeekTextPosition);
                    }
                }
            }

            /**
             * Does nothing when the layout has no seek bar.
             */
            public void setSeekBarColors(int seekbarBackgroundColor,int seekbarProgressColor, int seekbarProgressColorNoFocus,
                                         int seekbarSecondaryProgressColor, int seekbarDividerColor) {
                if (seekBar != null) {
                    SeekBarDecorator.setColors(seekBar, seekbarBackgroundColor, seekbarProgressColor, seekbarProgressColorNoFocus,
                            seekbarSecondaryProgressColor, seekbarDividerColor);
                }
            }

            /**
             * Converts seconds to milliseconds, so 120 becomes 120,000. The duration label and
             * markers are then recomputed with the existing maximum.
             */
            public void setPadinPadout(int padin, int padout) {
                padHelper.setPadin(padin * 1000L);
                padHelper.setPadout(padout * 1000L);

                onSetDurationLabel(padHelper.getMax());
                updateSeekBarPadinPadout();
            }

            public void setSeekSpeedText(String text, boolean isVisible) {
                if (seekSpeedIndicatorView != null) {
                    seekSpeedIndicatorView.setData(text, isVisible);
                }
            }

            /**
             * Points the arrow under the overlay forward or backward. Called only after a seek
             * step has succeeded.
             */
            public void updateThumbSeekDirectionIndication(boolean forward) {
                thumbSeekDirectionIndication.updateDirection(forward);
            }

            /**
             * Changes the views only when the wanted visibility differs from the current one, so
             * repeated calls do not reset backgrounds. Nothing happens when the layout has no
             * thumbnail view.
             */
            public void enableOrDisableThumbnailsIfNeeded(boolean enable) {
                if(thumbnailImageView == null) return;
                int newVisibility = enable ? View.VISIBLE : View.GONE;
                int currentVisibility = thumbnailImageView.getVisibility();
                if(newVisibility != currentVisibility) {
                    if(enable) {
                        showThumbnails();
                    } else {
                        hideThumbnails();
                    }
                }
            }

            /**
             * A black overlay background and a separate time-text background are used when a
             * thumbnail is visible.
             */
            private void showThumbnails() {
                if(thumbnailImageView != null) {
                    //set thumbnail visible
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    seekTimeParent.setBackgroundColor(seekTimeParent.getContext().getResources().getColor(android.R.color.black));
                }
                if(thumbSeekDirectionIndication != null) {
                    //show arrow under seek time
                    thumbSeekDirectionIndication.setVisibility(View.VISIBLE);
                }

                if(seekTime != null) {
                    seekTime.setBackgroundColor(seekTime.getContext().getResources().getColor(R.color.seekbar_thumbnail_time_background));
                }

            }

            /**
             * Clears the overlay background and gives the time text a translucent background
             * instead, so the time can still be read without a thumbnail.
             */
            private void hideThumbnails() {
                if(thumbnailImageView != null ) {
                    //hide thumbnails
                    thumbnailImageView.setVisibility(View.GONE);
                    seekTimeParent.setBackground(null);
                }
                if(thumbSeekDirectionIndication != null) {
                    //hide arrow under seek time
                    thumbSeekDirectionIndication.setVisibility(View.GONE);
                }
                if(seekTime != null) {
                    seekTime.setBackgroundColor(seekTime.getContext().getResources().getColor(R.color.common_background_alpha_20));
                }
            }

            /**
             * Pad lengths are mapped onto the range 0 to Integer.MAX_VALUE. For example, a
             * 3,600,000 ms maximum with a 300,000 ms pad-in gives about 178,956,970. When the
             * maximum is 0 or the two pads together cover the whole duration, the markers are
             * cleared.
             */
            private void updateSeekBarPadinPadout() {
                if (seekBar != null && padHelper.getMax() > 0
                        && padHelper.getPadin() + padHelper.getPadout() < padHelper.getMax()) {
                    int padin = (int) ((double) padHelper.getPadin() / padHelper.getMax() * Integer.MAX_VALUE);
                    int padout = (int) ((double) padHelper.getPadout() / padHelper.getMax() * Integer.MAX_VALUE);
                    SeekBarDecorator.setPadinPadout(seekBar, padin, padout);
                } else if (seekBar != null) {
                    SeekBarDecorator.setPadinPadout(seekBar, 0, 0);
                }
            }

            @Override
            public void seekStateChanged(boolean isInSeek) {
                if (isInSeek) {
                    enterShowSeekTimeMode();
                } else {
                    exitShowSeekTimeMode();
                }
            }

            /**
             * Hides both control docks and shows the overlay, then snapshots the bar label so it
             * stays frozen while seeking. Repeat calls do nothing until exitShowSeekTimeMode runs.
             */
            private void enterShowSeekTimeMode() {
                if(!showingSeekTime) {
                    showingSeekTime = true;
                    controlsDoc1.setVisibility(View.INVISIBLE);
                    controlsDoc2.setVisibility(View.INVISIBLE);
                    seekTime.setVisibility(View.VISIBLE);
                    seekTimeParent.setVisibility(View.VISIBLE);
                    positionStringBeforeShowSeekTime = getCurrentPositionView() != null
                            ? getCurrentPositionView().getText().toString()
                            : "";
                    updateSeekTextPosition();
                }
            }

            /**
             * Restores the docks and hides the overlay. The label is then recomputed from the
             * glue's current position, so the frozen text is replaced.
             */
            private void exitShowSeekTimeMode() {
                if(showingSeekTime) {
                    showingSeekTime = false;
                    controlsDoc1.setVisibility(View.VISIBLE);
                    controlsDoc2.setVisibility(View.VISIBLE);
                    seekTime.setVisibility(View.INVISIBLE);
                    seekTimeParent.setVisibility(View.INVISIBLE);
                    onSetCurrentPositionLabel(VideoPlayerGlue.this.getCurrentPosition());
                }
            }

            /**
             * Centers the overlay on the progress point and clamps it inside the bar. For example,
             * with a 1000 px bar, a 200 px overlay and 95% progress, x is 950 − 100 = 850, clamped
             * to 800. A maximum of 0 counts as full progress.
             */
            private void updateSeekTextPosition() {
                if (seekTimeParent == null || seekBar == null) {
                    return;
                }

                int seekTimeParentWidth = seekTimeParent.getWidth();
                int seekBarWidth = seekBar.getWidth();
                int progress = seekBar.getProgress();
                int max = seekBar.getMax();
                float seekBarProgress = (max != 0 ) ? (float) progress / max : 1.f;
                float seekBarProgressPosition = seekBarWidth * seekBarProgress;
                float x = seekBarProgressPosition - seekTimeParentWidth / 2.f;
                x = Math.min(seekBarWidth - seekTimeParentWidth, Math.max(0, x));
                seekTimeParent.setTranslationX(x);
            }

            @Override
            protected long getSeekInterval(boolean forward) {
                long defSeekInterval = super.getSeekInterval(forward);
                //for progressive to close jump and increase speed jump
                long newSeekInterval = progressiveSkip.getSpeedMultiplier() * defSeekInterval;
                return newSeekInterval;
            }

            @Override
            public boolean onForward() {
                if(getPlayerAdapter().shouldBlockSeeking(false, getCurrentTimeInMs())) {
                    return false;
                }

                //if thumbnails are enabled, skip UI thread to show them correctly, otherwise skip FFW/RWD visual part
                if (getPlayerAdapter().isInFastForwardRewind() && !CONFIG_USE_THUMBS) {
                    return false;
                }

                if(getPlayerAdapter().getCurrentMaxSeekPosition() <= getCurrentTimeInMs()) {
                    return false;
                }

                progressiveSkip.startProgressiveSkip(true);
                boolean result = super.onForward();
                if (result) {
                    updateThumbSeekDirectionIndication(true);
                }

                enableOrDisableThumbnailsIfNeeded(getPlayerAdapter().showThumbnails());
                return result;
            }

            @Override
            public boolean onBackward() {
                if(getPlayerAdapter().shouldBlockSeeking(true, getCurrentTimeInMs())) {
                    return false;
                }

                //if thumbnails are enabled, skip UI thread to show them correctly, otherwise skip FFW/RWD visual part
                if (getPlayerAdapter().isInFastForwardRewind() && !CONFIG_USE_THUMBS) {
                    return false;
                }

                progressiveSkip.startProgressiveSkip(false);
                boolean result = super.onBackward();
                if (result) {
                    updateThumbSeekDirectionIndication(false);
                }

                enableOrDisableThumbnailsIfNeeded(getPlayerAdapter().showThumbnails());
                return result;
            }
        }

    }

    public void onUpdateInappPipState(boolean isInapPip) {

    }
    /**
     * Null until the row presenter has created its view holder.
     */
    public AutoStopSeekPlaybackTransportRowPresenter.AutoCancelSeekViewHolder getSeekViewHolder() {
        return mSeekViewHolder;
    }


    /**
     * Walks backward through the order list from the button's predecessor and returns the slot
     * after the nearest one shown, or 0 if none is shown. For example, with [playPause, stop]
     * shown, adding record finds stop at slot 1 and returns 2. A button that is not in the list
     * gives 0.
     */
    public int findButtonIndexInPrimaryActionAdapter(PlaybackControlsRow.MultiAction selectedBtn) {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        int btnIndex = PRIMARI_BUTTONS_ORDER.indexOf(selectedBtn);
        for(int i=btnIndex-1; i>=0; i--) {
            if(primaryActionsAdapter.indexOf(PRIMARI_BUTTONS_ORDER.get(i)) > -1) {
                return primaryActionsAdapter.indexOf(PRIMARI_BUTTONS_ORDER.get(i))+1;
            }
        }
        return 0;
    }

}
