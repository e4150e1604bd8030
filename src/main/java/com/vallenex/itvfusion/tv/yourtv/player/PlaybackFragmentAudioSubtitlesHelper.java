/*
 * Builds the audio and subtitles menu shown over playback. displayAudioAndSubtitleOptions opens a
 * ChoicesListFragment whose provider lists an Audio entry and a Subtitles entry, each with the
 * chosen track's name as its subtitle. Confirming an entry opens a SubtitleSelectFragment for that
 * kind of track. Picking a track applies it through the player adapter, records it, updates the
 * playback data and closes the menu. Throughout, type 1 means audio and type 2 means subtitles.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.Track;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChoicesListFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.OnChoiceConfirmationListener;

import java.util.ArrayList;

public class PlaybackFragmentAudioSubtitlesHelper {

    private PlaybackFragment playbackFragment;

    /**
     * Tracks picked by the user during the current playback. When set, their array index marks the
     * selection instead of the adapter's current index, until onNewPlaybackStart clears them.
     */
    private Track lastSelectedSubTrack = null;
    private Track lastSelectedAudioTrack = null;

    public PlaybackFragmentAudioSubtitlesHelper(PlaybackFragment playbackFragment) {
        this.playbackFragment = playbackFragment;
    }

    /**
     * An entry is added only when the player exists and reports tracks of that kind, so a null
     * player yields an empty list. The adapter is only dereferenced inside those branches.
     */
    private ChoicesListFragment.ChoicesProvider choicesProvider = new ChoicesListFragment.ChoicesProvider() {
        @Override
        public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> defaultChoices) {
            CustomPlayerAdapter adapter = playbackFragment.getPlayerAdapter();
            MinervaPlayer player = playbackFragment.getPlayer();
            ArrayList<ChoiceDefinition> choices = new ArrayList<>();
            if (player != null && player.hasAudioTracks()) {
                String audioChoiceTitle = getString(R.string.audio);
                // The subtitle shows the recorded pick if there is one, otherwise the adapter's
                // current audio index, resolved to a display name.
                String chosenAudioTrack = getSelectedTrackString(adapter.getAudioOptions(), lastSelectedAudioTrack != null ? lastSelectedAudioTrack.getArrIndex() : adapter.getCurrentSelectedAudioIndex(), 1);
                choices.add(new ChoiceDefinition(R.string.audio).title(audioChoiceTitle).subtitle(chosenAudioTrack));
            }
            if (player != null && player.hasSubtitleTracks()) {
                String subtitleChoiceTitle = getString(R.string.generic_lbl_subtitles);
                String chosenSubtitles = getSelectedTrackString(adapter.getSubtitleOptions(), lastSelectedSubTrack != null ? lastSelectedSubTrack.getArrIndex() : adapter.getCurrentSelectedSubtitleIndex(), 2);
                choices.add(new ChoiceDefinition(R.string.generic_lbl_subtitles).title(subtitleChoiceTitle).subtitle(chosenSubtitles));
            }
            return choices;
        }
    };

    private OnChoiceConfirmationListener confirmationListener = new OnChoiceConfirmationListener() {
        @Override
        public void onSuccess(ChoiceDefinition choice) {
            CustomPlayerAdapter adapter = playbackFragment.getPlayerAdapter();
            // Choice IDs are the string resource IDs given to each ChoiceDefinition in the
            // provider, so they can be compared directly here.
            if (choice.getChoiceId() == R.string.audio) {
                displayAudioOrSubtitleTracks(adapter.getAudioOptions(), R.string.audio, 1,
                        lastSelectedAudioTrack != null ? lastSelectedAudioTrack.getArrIndex() : adapter.getCurrentSelectedAudioIndex());
            } else if (choice.getChoiceId() == R.string.generic_lbl_subtitles) {
                displayAudioOrSubtitleTracks(adapter.getSubtitleOptions(), R.string.generic_lbl_subtitles, 2,
                        lastSelectedSubTrack != null ? lastSelectedSubTrack.getArrIndex() : adapter.getCurrentSelectedSubtitleIndex());
            }
        }

        @Override
        public void onError(ChoiceDefinition choice) {
            // A failed confirmation closes the menu the same way a back press does.
            playbackFragment.onBackPressed();
        }
    };

    private BaseSelectionFragment.TrackSelectedListener trackSelectedListener = new BaseSelectionFragment.TrackSelectedListener() {
        @Override
        public void onTrackSelected(Track track, int type) {
            // Each branch passes the other kind's current adapter index to updatePlaybackData, so
            // the audio and subtitle indices stay paired. For example, a subtitle pick at index 2
            // with audio at index 0 sends (0, 2).
            if (type == 2) {
                lastSelectedSubTrack = track;
                playbackFragment.getPlayerAdapter().setSelectedSubTrack(track);
                playbackFragment.updatePlaybackData(playbackFragment.getPlayerAdapter().getCurrentSelectedAudioIndex(), track.getArrIndex());
            } else if (type == 1) {
                lastSelectedAudioTrack = track;
                playbackFragment.getPlayerAdapter().setSelectedAudioTrack(track);
                playbackFragment.updatePlaybackData(track.getArrIndex(), playbackFragment.getPlayerAdapter().getCurrentSelectedSubtitleIndex());
            }
            // The back press closes the selection screen, then the controls overlay is hidden.
            playbackFragment.onBackPressed();
            playbackFragment.hideControlsOverlay(false);
        }
    };


    private void displayAudioOrSubtitleTracks(Track[] tracks, int titleResId, int type, int selectedIndex) {
        SubtitleSelectFragment fragment = SubtitleSelectFragment.newInstance(tracks, selectedIndex, trackSelectedListener, type);
        playbackFragment.displayPlaybackGuidanceFragment(titleResId, fragment);
    }



    private String getSelectedTrackString(Track[] tracks, int selectedIndex, int type) {
        // Only audio tracks go through renameTracksIfRequired with the language streams map before
        // their names are read. Subtitle tracks are read as they are.
        if (type == 1)
            PlaybackUtils.renameTracksIfRequired(ItvFusionApp.languageStreamsMap, tracks);
        // A null array, an index of -1 or an index past the end returns an empty string. For
        // example, with 3 tracks, index 3 gives "".
        if (tracks != null && tracks.length > selectedIndex && selectedIndex > -1) {
            Track track = tracks[selectedIndex];
            // A name of -1 means there is no string resource, so the track's language name is used
            // instead.
            if (track.getName() != -1)
                return getString(track.getName());
            return track.getLanguageName();
        }
        return "";
    }

    public void displayAudioAndSubtitleOptions() {
        ManagerHolder managersHolder = playbackFragment.getManagersHolder();
        // Returns early without a managers holder, or when a guidance fragment is already on
        // screen, so repeated presses don't stack menus.
        if (managersHolder == null || playbackFragment.isPlaybackGuidanceFragmentShown())
            return;

        ChoicesListFragment choicesListFragment = ChoicesListFragment.newInstance(managersHolder, choicesProvider, confirmationListener);
        playbackFragment.displayPlaybackGuidanceFragment(R.string.audio_and_subtitles_long, choicesListFragment);
    }


    /**
     * Call at the start of each new playback so picks made for earlier content don't mark the
     * selection.
     */
    public void onNewPlaybackStart() {
        lastSelectedSubTrack = null;
        lastSelectedAudioTrack = null;
    }

    private String getString(int resId) {
        return playbackFragment.getString(resId);
    }
}
