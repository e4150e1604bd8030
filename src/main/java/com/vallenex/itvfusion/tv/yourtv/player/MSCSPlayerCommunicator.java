package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.RecordingsUtils;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * Default implementation of PlayerCommunicator for MSCS.
 */
public class MSCSPlayerCommunicator implements PlayerCommunicator {
    /**
     * Runs remote multiscreen commands (push, pull, stop) on this device's player and reports the
     * results back to the screen that sent them.
     */
    private static final String TAG = "MSCSPlayerCommunicator";

    private final ManagerHolder managers;
    private final ItvScreenDevice THIS_SCREEN;
    private final SingleActivity singleActivity;

    /**
     * Build a PlayerCommunicator from a manager holder and this screen.
     * @param activity    The hosting activity
     * @param _managerHolder    A common ManagerHolder instance
     * @param _thisScreen    This screen
     */
    public MSCSPlayerCommunicator(SingleActivity activity, ManagerHolder _managerHolder, ItvScreenDevice _thisScreen) {
        managers = _managerHolder;
        THIS_SCREEN = _thisScreen;
        singleActivity = activity;
    }

    /**
     * Push content to this screen, by URI and time to start.
     * @param sourceScreen    Originating screen
     * @param cmdId    The remote command identifier
     * @param contentURI    Content identifier
     * @param startTimeMsec    Start time in msec
     * @param source    Source of this content (VOD, RECORDINGS, etc)
     */
    @Override
    public void pushContent(ItvScreenDevice sourceScreen, final int cmdId, String contentURI, final int startTimeMsec, final String source) {
        CommonInfo playableObject;
        ItvLog.d(TAG, "pushContent: " + contentURI);
        ItvLog.d(TAG, "" + startTimeMsec);

        RecordingsDataManager_v3 recordings = ItvSession.getInstance().getRecordings_v3();
        final ExternalSourceType externalSourceType = ExternalSourceType.parse(source);
        // Back-office sources, or a session without a recordings manager, fall back to resolving
        // the URI through the edge manager. A failed lookup becomes null content, which is then
        // reported as NO_CONTENT instead of throwing.
        if (externalSourceType == ExternalSourceType.BACKOFFICE || recordings == null) {
            // Legacy - try as a remote URI
            try {
                CommonInfo pushedPlayable = (CommonInfo) AbsDataManager.get(contentURI, managers.edge);
                playableObject = pushedPlayable;
            } catch (Exception e) {
                ItvLog.e(TAG, "Can't get pushed content at uri: " + contentURI, e);
                playableObject = null;
            }
            final ItvScreenDevice source_screen = sourceScreen;
            final MseBundle bundle = new MseBundle(playableObject, startTimeMsec, source_screen, cmdId);
            // Playback must start on the UI thread, while this lookup may happen elsewhere.
            managers.itvSession.postOnUIThread(() -> startPlaybackOf(bundle));
        } else {
            // Other sources are looked up among the memorized recordings objects by URI and source
            // name.
            playableObject = RecordingsUtils.getMemorizedObject(contentURI, externalSourceType.name(), recordings);
            final ItvScreenDevice source_screen = sourceScreen;
            MseBundle bundle = new MseBundle(playableObject, startTimeMsec, source_screen, cmdId);
            managers.itvSession.postOnUIThread(() -> {
                startPlaybackOf(bundle);
            });
        }
    }

    /**
     * Called when pullContent is called on the initiating screen. Return our Playable
     * so it can be used to play the current channel.
     *
     * @return the playable of the current player, or null if there is no player
     */
    @Override
    public Playable pullContent() {
        // Needs the playback fragment to exist; only a missing player gives null.
        MinervaPlayer player = singleActivity.getPlaybackFragment().getPlayer();
        return player != null ? player.pullPlayable() : null;
    }

    /**
     * ACK for content availability. Ignore, or override to use it.
     * @param sourceScreen    The source screen
     * @param cmdId          The remote command id
     * @param contentUri        The URI
     * @param EXTRA_PLAYABLE_SOURCE    The original content source type
     */
    @Override
    public void availableContent(ItvScreenDevice sourceScreen, int cmdId, String contentUri, String EXTRA_PLAYABLE_SOURCE) {
        // Do nothing. Noop.
    }

    /**
     * Notification of receipt of some command. Can be used for notification
     * in a more complex scenario.
     *
     * @param sourceScreen    The source screen
     * @param cmdId          The remote command id
     * @param status         The status according to PlayStatus
     */
    @Override
    public void onNotificationReceived(ItvScreenDevice sourceScreen, int cmdId, PlayStatus status) {
        // Do nothing. Noop.
    }

    @Override
    public void stopPlayback(int cmdId) {
        singleActivity.stopPlayback();
    }

    private void startPlaybackOf(MseBundle bundle) {
        // Without a playback service the command is dropped and no status is sent back.
        if (!managers.sessionData.hasPlayback()) {
            ItvLog.d(TAG, "No playback service available - ignoring startPlaybackOf");
            return;
        }

        if (bundle.playback == null) {
            // Nothing to play - report it back
            sendStatusUpdate(bundle.commandSource, PlayStatus.NO_CONTENT, bundle.commandId);

        } else {
            // All good - send a success back and tell SingleActivity to start playback
            sendStatusUpdate(bundle.commandSource, PlayStatus.OK, bundle.commandId);
            SingleActivity.startPlayback(managers.itvSession.getContext(), bundle.playback, bundle.position, PlayMode.getDefault(bundle.playback));
        }
    }

    private void sendStatusUpdate(ItvScreenDevice sourceScreen, PlayStatus status, Integer commandId) {
        // Status goes back only to a different, known screen, and only with a command id.
        if (sourceScreen != null && sourceScreen != THIS_SCREEN && commandId != null) {
            try {
                StbManager.getInstance().sendStatusUpdate(sourceScreen, status.getValue(), commandId);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice() + " not found");
            } catch (InstantiationException e) {
            }
        }
    }

}
