package com.vallenex.itvfusion.tv.yourtv;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener,
        ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, GridView.EpgNavigationListener,
        OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private static boolean earlyLaunchOnBootDetected = false;

    private ViewAnimator viewSwitcher;
    private ManagerHolder managers;
    private ItvSession session;
    private PlaybackFragment playbackFragment;

    private Handler handler = new Handler();
    private boolean mNeedRestart = false;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    private final Promise.UICallback<ThinkStuffSettings> thinkStuffConfigurationPromiseCallback = new Promise.UICallback<ThinkStuffSettings>(this) {

        private ThinkStuffSettings previousThinkStuffSettings;

        private void onThinkStuffSettingsCreated(ThinkStuffSettings thinkStuffSettings) {
            // On error or a null result, falls back to settings built only from the session's
            // stream-saver-disable flag, so the helper still receives a configuration.
            if (thinkStuffSettings == null) {
                thinkStuffSettings = new ThinkStuffSettings(AndroidTvApp.getInstance(), null, session.getSessionData().hasStreamsaverDisable());
            }

            // The helper is notified only when the stream-saver part differs from the previous
            // delivery, so repeated identical results cause no reload. The first delivery compares
            // against null.
            final boolean streamSaverSettingsEqual = thinkStuffSettings.areStreamSaverSettingsSame(previousThinkStuffSettings);

            previousThinkStuffSettings = thinkStuffSettings;

            if (streamSaverActivityHelper != null && !streamSaverSettingsEqual)
                streamSaverActivityHelper.onThinkStuffSettingsLoaded(thinkStuffSettings);
        }

        @Override
        protected void onArrival(ThinkStuffSettings value) {
            ItvLog.v("SingleActivity", "thinkStuffConfiguration value=" + value);
            onThinkStuffSettingsCreated(value);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.v("SingleActivity", "thinkStuffConfiguration error=" + e);
            onThinkStuffSettingsCreated(null);
        }
    };

    private void preventEarlyLaunch(Intent intent) {
        // Treats a launch with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED within the first 60 s of uptime
        // as a launch at boot. It finishes this instance and starts the leanback launch intent
        // again 2 s later. The static flag makes this happen at most once per process.
        if (intent != null
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                && SystemClock.uptimeMillis() < 60 * 1000
                && !earlyLaunchOnBootDetected
        ) {
            earlyLaunchOnBootDetected = true;
            handler.postDelayed(() -> {
                        startActivity(this.getPackageManager().getLeanbackLaunchIntentForPackage(this.getPackageName()));
                    }, 2000
            );
            finish();
        }
    }

    private InappPipHelper inappPipHelper;
    private Promise.Holder hopes = null;

    private InappPipHelper.Callbacks inappPipCallbacks = new InappPipHelper.Callbacks() {
        @Override
        public void onInappPipActivationChanged(boolean isValid) {
            if (playbackFragment != null) {
                playbackFragment.onInappPipActivationChanged(isValid);
            }
        }

        @Override
        public boolean preventEnterRealPip() {
            // don't allow native PIP when main fragment is replaced by some other fragment
            if (getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) != null) {
                return true;
            }
            if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
                return true;
            }
            return false;
        }
    };

    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };

    private TvChannel[] channelLineup;
    private Promise<TvChannel[]> channelLineupPromise;

    private final Runnable mInactiveEventRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while finishing or before the playback fragment has a view, because hiding
            // the overlay needs the view.
            if(!isFinishing() && playbackFragment.getView() != null) {
                playbackFragment.hideControlsOverlay(true);
            }
        }
    };

    /**
     * Callback for UI thread. Updates global lineup.
     */
    private final Promise.Callback<TvChannel[]> epgLineupCallback = new Promise.UICallback<TvChannel[]>(this) {
        @Override
        protected void onArrival(TvChannel[] value) {
            updateChannelLineup(value);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.w("SingleActivity", "Unable to get channel list", e);
            // continue with what we have
            updateChannelLineup(getChannelLineup());
        }
    };

    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder value) {
            ItvLog.e("SingleActivity", "mResyncCallback-onArrival");

            // The smart-highlights prompt is shown only when the feature resource is on, the
            // account is primary, the session has smart highlights and the prompt has not been
            // shown yet. The tag lookup prevents a second copy from being presented.
            UserAccountObject userAccountObject = session.getUsers().getCurrentAccount(value.sessionData.getAccountId());

            if(ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) &&
               userAccountObject.isPrimaryAcc() &&
               ItvSession.getInstance().getSessionData().hasSmartHighlights() &&
               !isSmartHighlightEndUserPromptShown()) {

                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");

                if(currentFragment == null) {
                    SmartHighlightsEndUserOptPrompt smartHighlightsEndUserOptPrompt = new SmartHighlightsEndUserOptPrompt();
                    ItvLog.d("SingleActivity", "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                    smartHighlightsEndUserOptPrompt.SetCurrentUser(userAccountObject, null);
                    smartHighlightsEndUserOptPrompt.SetContext(SingleActivity.this, value);
                    presentFragment(smartHighlightsEndUserOptPrompt, "SmartHighlightsEndUserOptPrompt");
                }
            } else {

                // If smart highlights were removed from the session after the prompt was shown,
                // the stored flag is reset, so the prompt can appear again when the feature
                // returns.
                if(ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) &&
                   !ItvSession.getInstance().getSessionData().hasSmartHighlights() &&
                   isSmartHighlightEndUserPromptShown()) {

                    // Reset prompt flag
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SingleActivity.this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("pref_smart_highlight_prompt_showed", false);
                    prefsEditor.apply();
                } else if(value.itvSession.isSmartHighlightEnabled() &&
                   value.sessionData.hasSmartHighlights() &&
                   value.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                    value.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                }

                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.e("SingleActivity", "Unable to resync session!", e);
            // The activity restarts only if the home promise had already been fulfilled before it
            // was forgotten. A service package change is passed on as a resync with the new
            // fingerprint instead.
            mNeedRestart = session.home().isFullfilled();
            session.forgetHome(Promise.Amnesia.FULL);
            if (e instanceof ServicePackage.ChangeException) {
                UxByService.getInstance().setServicesFingerprint(e.getMessage());
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            } else if(mNeedRestart) {
                restartActivity();
            }
        }
    };

    private EasController mEASController;
    private UIState mPreEasState;
    private EASFragment mEASFragment;
    private MediaPlayer mEasSoundPlayer;
    private EASListener mEasListener = new EASListener() {
        private String TAG = "SingleActivity.EASListener";

        // Takes the snapshot only once per alert, so repeated signals or channel switches during
        // one alert never overwrite the state from before the alert with alert state.
        private void initPreEasState() {
            if (mPreEasState == null) {
                mPreEasState = new UIState();
                CustomPlayerAdapter adapter = getPlaybackFragment().getPlayerAdapter();
                mPreEasState.showText = adapter.getShowText();
                mPreEasState.isPlayerMuted = adapter.isMuted();
                mPreEasState.lastPlayable = getPlaybackFragment().getCurrentPlayback();
                mPreEasState.lastPlayMode = getPlaybackFragment().getCurrentPlayMode();
                mPreEasState.lastDisplayedChild = viewSwitcher.getDisplayedChild();
            }
        }

        private boolean isEasFragmentAdded() {
            return mEASFragment != null && mEASFragment.isAdded() && checkForEasFragmentById();
        }
            private boolean checkForEasFragmentById() {
                Fragment f = getSupportFragmentManager().findFragmentByTag("EASFragment");
                return f != null;
            }

        @Override
        public void onEasStart() {
            ItvLog.d(TAG, "onEasStart()");
            // Adds the EAS fragment only if it is not already attached under its tag, so repeated
            // starts do not stack duplicates. The instance is created once and reused across
            // alerts.
            if(!isEasFragmentAdded()) {
                if (mEASFragment == null) {
                    mEASFragment = new EASFragment();
                    mEASFragment.setEASListener(this);
                    mEASFragment.setEasController(mEASController);
                    mEASFragment.setInfoVisibilityListener(playbackFragment);
                }
                getSupportFragmentManager().beginTransaction().add(R.id.activity_main_view, mEASFragment, "EASFragment").commit();
            }
            // A null lineup during an alert makes the EPG refresh, and the lineup is rebuilt in
            // onEasStop.
            setChannelLineup(null);
            refreshEpgFragment();
            updateEasPopup();
            streamSaverActivityHelper.onShowEasPopup();
        }

        @Override
        public void onEasSwitchToChannel(StbManager.EASCommand command) {
            initPreEasState();

            startPlayback(SingleActivity.this, command.getEasChannel(), 0, PlayMode.LIVE);
            playbackUnmute();

            // Adjust the volume
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Raises the music stream to at least 70% of its maximum so the alert is audible, and
            // only if it is lower. With a maximum of 15 and a current level of 5 (33%), the level
            // becomes ceil(15 * 0.7) = 11. A maximum of 0 skips the change and avoids dividing by
            // zero.
            if (audioMaxVolume > 0 && 0.7f > currentVolume / (float) audioMaxVolume) {
                currentVolume = (int) Math.ceil(audioMaxVolume * 0.7f);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            }
            mEASFragment.switchToChannel();
        }

        @Override
        public void onEasSignal(StbManager.EASCommand command) {
            initPreEasState();
            CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
            playerAdapter.setShowText(TrackUtils.ShowText.OFF);

            if (playbackFragment.isActive()) {
                bringPlaybackToFront();
            }
            mEASFragment.signal(command);
        }

        @Override
        public void onEasStop(int stopReason) {
            // The fragment is told to stop only when it is actually attached. It is removed only
            // after the controller reports no alert is active any more, because another alert may
            // still be running.
            boolean suppressScreen = isEasFragmentAdded();
            if (suppressScreen) {
                mEASFragment.stopEas();
            }
            if (! mEASController.isEasActive()) {
                if (suppressScreen) {
                    getSupportFragmentManager().beginTransaction().remove(mEASFragment).commit();
                }
                // A null lineup is set again so the EPG is rebuilt. When a lineup promise exists,
                // its cached result is discarded and reloaded through epgLineupCallback.
                if (channelLineup == null) {
                    setChannelLineup(null);
                }
                if (channelLineupPromise != null) {
                    channelLineupPromise.forgetResult(Promise.Amnesia.FULL);
                    channelLineupPromise.subscribe(epgLineupCallback);
                } else {
                    refreshEpgFragment();
                }
            }
            if (mPreEasState != null) {
                restorePreEasMuteState();
                CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
                playerAdapter.setShowText(mPreEasState.showText);
            }

            int actionSrc = mPreEasState != null? mPreEasState.lastDisplayedChild : -1;
            if(TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
                TvChannel[] easChannels = managers.epg.getEasChannelLineup();
                PlayMode playMode = null;
                CommonInfo channelOrEpgToBeRestored = null;

                int easChannelIdx = -1;
                // Stop reasons 166 and 167 move to the next or previous playable channel after the
                // first EAS-type entry in the EAS lineup. Stop reasons 4 and 86 return to what was
                // shown before the alert. Any other reason restores the saved playable and mode if
                // a snapshot exists.
                switch (stopReason) {
                    case 166:
                    case 167:
                        for (int i=0; i<easChannels.length; ++i) {
                            if (easChannels[i].getChannelType() == TvChannelUnit.ChannelType.EAS) {
                                easChannelIdx = i;
                                break;
                            }
                        }
                        // If the EAS lineup holds no EAS-type channel, nothing is restored, and
                        // playback is stopped further down.
                        if (easChannelIdx > -1) {
                            channelOrEpgToBeRestored = stopReason == 166
                                    ? EpgDataManager.getNextPlayableChannel(easChannels, easChannelIdx, true)
                                    : EpgDataManager.getPrevPlayableChannel(easChannels, easChannelIdx, true);
                            playMode = PlayMode.LIVE;
                            // Moving to a neighbouring channel switches the view to child 2, and
                            // this value also tells the restore call below not to start the last
                            // playable.
                            actionSrc = 2;
                        }
                        break;

                    case 4:
                    case 86:
                        if (mPreEasState == null) {
                            break;
                        }
                        // Only live playback is resumed directly. Any other saved mode opens the
                        // details of the saved item instead, and playback is left to the user.
                        if (mPreEasState.lastPlayMode == PlayMode.LIVE) {
                            channelOrEpgToBeRestored = mPreEasState.lastPlayable;
                            playMode = mPreEasState.lastPlayMode;
                        } else if (mPreEasState.lastPlayable != null) {
                            presentDetails(mPreEasState.lastPlayable, null);
                            actionSrc = -1; // do not start playback here
                        }
                        break;

                    default:
                        if (mPreEasState != null) {
                            channelOrEpgToBeRestored = mPreEasState.lastPlayable;
                            playMode = mPreEasState.lastPlayMode;
                        }
                        break;
                }

                // Playback is restored only when both a target and a mode were found. Otherwise
                // the EAS channel is stopped, and the view switch is cancelled by resetting
                // actionSrc to -1.
                if (channelOrEpgToBeRestored != null && playMode != null) {
                    //Restore pre EAS player state
                    boolean startPlaybackForLastPlayable = actionSrc != 2;
                    startPlayback(SingleActivity.this, channelOrEpgToBeRestored, -2, playMode, false, -1, startPlaybackForLastPlayable, null);
                } else {
                    getPlaybackFragment().stopPlayback();
                    actionSrc = -1;
                }
            }

            // Clearing the snapshot lets the next alert capture a fresh pre-alert state.
            mPreEasState = null;
            updateEasPopup();
            if (actionSrc != -1) {
                setDisplayedChild(actionSrc);
            }
        }

        @Override
        public void onEasKeyBlock(boolean crawlerIsShown) {
            // Any looping alert sound is released before deciding again, so at most one player
            // exists, and toggling the crawler never leaks a MediaPlayer.
            if (mEasSoundPlayer != null) {
                mEasSoundPlayer.release();
                mEasSoundPlayer = null;
            }
            // The alert sound plays and the stream is muted only while the crawler is both shown
            // and running. Hiding it restores the mute state from before the alert.
            if (crawlerIsShown) {
                if (mEASController.isCrawlerRunning()) {
                    playbackMute();
                    mEasSoundPlayer = MediaPlayer.create(SingleActivity.this, R.raw.eas_sound);
                    mEasSoundPlayer.setLooping(true);
                    mEasSoundPlayer.start();
                }
            } else if (mPreEasState != null) {
                restorePreEasMuteState();
                if (!mEASController.isCrawlerRunning()) {
                    CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
                    playerAdapter.setShowText(mPreEasState.showText);
                }
            }
        }

        @Override
        public void onEasMenuKey() {
            ItvLog.d(TAG, "onEasMenuKey()");
            FragmentManager fragmentManager = getSupportFragmentManager();

            // clear secondary fragments
            while (fragmentManager.findFragmentById(R.id.secondary) != null) {
                fragmentManager.popBackStackImmediate();
            }
            showNavigation();
            HomeFragment homeFragment = getHomeFragment();
            homeFragment.selectHome();
            homeFragment.startHeadersTransition(true);
        }
    };

    private Instrumentation instrumentation = null;

    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsViewVisibility();

        }
    };
}
