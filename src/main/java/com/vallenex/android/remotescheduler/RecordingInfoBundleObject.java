/*
 * Holds what has been loaded about the item on a details screen, filled in piece by piece through
 * setters, and turns it into the recording option rows. Call generateRecordingOptions after the
 * setters it depends on: it reads all the fields and rebuilds atvChoice from scratch, and
 * getAtvChoice returns that same live list. Season lookups match the item's series id and season
 * number against seasonRecordings and prefer the loaded details in recDetails under the key
 * seriesId_seasonNumber. Record parameters are copied lazily from the series schedule, or
 * defaulted, on first request.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the recording service knows of the item on a details screen: its schedule (single or series),
 * its task, its recorded asset and the recorded seasons of its series, and from these the recording
 * options offered (generateRecordingOptions).
 */
public class RecordingInfoBundleObject {

    /** What the details screen's recording button does. */
    public enum RecordingButtonState {
        /** nothing scheduled or recorded yet: record */
        RECORDING,
        /** something is: manage it */
        EDIT
    }

    /** Choice ids of the option rows that have no string of their own (the details screen's). */
    static final int RECORD_SERIES_SOURCE = -100;
    static final int RECORD_SERIES_EPISODES_TYPE = -200;
    static final int RECORD_SERIES_KEEP_TYPE = -300;
    static final int ENABLE_EPISODE_RECORDING = -401;
    /**
     * Negative so they stay apart from string resource ids, which are positive; titleId gives
     * these rows their text.
     */
    static final int DISABLE_EPISODE_RECORDING = -402;

    private CommonInfo selectedAsset;
    private RecordingsDataManager_v3.RecordParameters recordParameters;
    private RecordingsDataManager_v3.RecordChunk recordingTask;
    private RecordingsDataManager_v3.RecordChunk recordingAsset;
    private ScheduleBrowse recordingSchedule;
    private ScheduleBrowse seriesRecordingSchedule;
    private SingleRecording singleRecording;
    /**
     * Default to empty, not null, so the loops and lookups below work before any setter runs;
     * seriesHasProtectedEpisodes, getSelectedSeason and generateRecordingOptions read these
     * without null checks, so setters must not pass null.
     */
    private List<RsSchedule> rsSchedules = Collections.emptyList();
    private List<SeasonRecording> seasonRecordings = Collections.emptyList();
    private Map<String, SeasonRecording> recDetails = Collections.emptyMap();
    /**
     * Only stored for the screen; nothing in this class derives it.
     */
    private RecordingButtonState buttonState = RecordingButtonState.RECORDING;
    /**
     * Owned and refilled by generateRecordingOptions; it is final, so a caller that keeps the list
     * sees each new set of rows.
     */
    private final ArrayList<ChoiceDefinition> atvChoice = new ArrayList<>();

    public CommonInfo getSelectedAsset() {
        return selectedAsset;
    }

    public void setSelectedAsset(CommonInfo selectedAsset) {
        this.selectedAsset = selectedAsset;
    }

    /** the options a (series) recording is made with: the series schedule's, else the defaults */
    public synchronized RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        // Made only once, so a series schedule set later doesn't reach it unless
        // setRecordParameters(null) clears it first.
        if (recordParameters == null) {
            RecordingsDataManager_v3.RecordParameters scheduled =
                    seriesRecordingSchedule != null ? seriesRecordingSchedule.getRecordParameters() : null;
            // The clone, not the schedule's own object, is kept and handed out for editing;
            // without a series schedule, a default instance is used.
            recordParameters = scheduled != null ? scheduled.clone() : new RecordingsDataManager_v3.RecordParameters();
        }
        return recordParameters;
    }

    public synchronized void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }

    /** the task that records (or will record) the item, null when none */
    public RecordingsDataManager_v3.RecordChunk getRecordingTask() {
        return recordingTask;
    }

    public void setRecordingTask(RecordingsDataManager_v3.RecordChunk recordingTask) {
        this.recordingTask = recordingTask;
    }

    /** the recorded asset of the item, null when it isn't recorded */
    public RecordingsDataManager_v3.RecordChunk getRecordingAsset() {
        return recordingAsset;
    }

    public void setRecordingAsset(RecordingsDataManager_v3.RecordChunk recordingAsset) {
        this.recordingAsset = recordingAsset;
    }

    public ScheduleBrowse getRecordingSchedule() {
        return recordingSchedule;
    }

    public void setRecordingSchedule(ScheduleBrowse recordingSchedule) {
        this.recordingSchedule = recordingSchedule;
    }

    public ScheduleBrowse getSeriesRecordingSchedule() {
        return seriesRecordingSchedule;
    }

    public void setSeriesRecordingSchedule(ScheduleBrowse seriesRecordingSchedule) {
        this.seriesRecordingSchedule = seriesRecordingSchedule;
    }

    public void setSingleRecording(SingleRecording singleRecording) {
        this.singleRecording = singleRecording;
    }

    public void setRsSchedules(List<RsSchedule> rsSchedules) {
        this.rsSchedules = rsSchedules;
    }

    public List<SeasonRecording> getSeasonRecordings() {
        return seasonRecordings;
    }

    public void setSeasonRecordings(List<SeasonRecording> seasonRecordings) {
        this.seasonRecordings = seasonRecordings;
    }

    /** @param recDetails the recorded seasons' details by "seriesId_seasonNumber" */
    public void setRecDetails(Map<String, SeasonRecording> recDetails) {
        this.recDetails = recDetails;
    }

    public RecordingButtonState getButtonState() {
        return buttonState;
    }

    public void setButtonState(RecordingButtonState buttonState) {
        this.buttonState = buttonState;
    }

    /** the recorded season the episode belongs to, null when none is recorded */
    public SeasonRecording getSeasonRecording(Episodic episode) {
        return getSeasonRecording(episode, seasonRecordings);
    }

    public static SeasonRecording getSeasonRecording(Episodic episode, List<SeasonRecording> seasons) {
        // A null episode or list means no match.
        if (episode == null || seasons == null) {
            return null;
        }
        for (SeasonRecording season : seasons) {
            // TextUtils.equals treats two nulls as equal, so a season and an episode that both
            // lack a series id match on season number alone.
            if (TextUtils.equals(season.getSeriesId(), episode.getSeriesId())
                    && season.getSeasonNumber() == episode.getSeasonNumber()) {
                return season;
            }
        }
        return null;
    }

    /** the season's details when loaded, else the season as listed */
    private SeasonRecording getSelectedSeason() {
        if (!(selectedAsset instanceof Episodic)) {
            return null;
        }
        SeasonRecording season = getSeasonRecording((Episodic) selectedAsset);
        if (season != null) {
            // Key format is seriesId_seasonNumber; series "s1" season 2 looks up "s1_2".
            SeasonRecording details = recDetails.get(season.getSeriesId() + "_" + season.getSeasonNumber());
            return details != null ? details : season;
        }
        return null;
    }

    public String getSeasonTitle() {
        SeasonRecording season = getSelectedSeason();
        // Without a recorded season the item's own title is used, and "" when there is no item.
        return season != null ? season.getTitle() : selectedAsset != null ? selectedAsset.getTitle() : "";
    }

    public boolean seasonHasProtectedEpisodes() {
        return hasProtected(getSelectedSeason());
    }

    public boolean seriesHasProtectedEpisodes() {
        for (SeasonRecording season : seasonRecordings) {
            // Same preference as getSelectedSeason: loaded details when present, else the season
            // as listed.
            SeasonRecording details = recDetails.get(season.getSeriesId() + "_" + season.getSeasonNumber());
            if (hasProtected(details != null ? details : season)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasProtected(SeasonRecording season) {
        if (season != null) {
            for (SingleRecording recording : season.getRecordings()) {
                if (recording.isProtected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text set in bold in the confirmation messages (which are HTML). */
    public String addBoldHTMLtags(String text) {
        // Escapes before wrapping, so "A<B" becomes <b>A&lt;B</b> and null becomes <b></b>.
        return "<b>" + TextUtils.htmlEncode(text == null ? "" : text) + "</b>";
    }

    /** the episode's title in bold, or the word "episode" when it has none; else the item's title */
    public String getSingleRecordingDisplayTitle(Context context) {
        // Only an episode numbered above 0 counts as one; an unnumbered episodic item falls
        // through to its plain title.
        if (selectedAsset instanceof Episodic && ((Episodic) selectedAsset).getEpisodeNumber() > 0) {
            String episodeTitle = ((Episodic) selectedAsset).getEpisodeTitle();
            // The fallback word is neither bolded nor escaped, unlike the episode title.
            return TextUtils.isEmpty(episodeTitle) ? context.getString(R.string.episode) : addBoldHTMLtags(episodeTitle);
        }
        return addBoldHTMLtags(selectedAsset != null ? selectedAsset.getTitle() : "");
    }

    /** the channel of the item (a series records from it when "current channel" is chosen) */
    public int getMatchingChannelId() {
        if (selectedAsset instanceof TvProgram) {
            return ((TvProgram) selectedAsset).getChannelId();
        } else if (selectedAsset instanceof ScheduleBrowse) {
            // Schedules keep the channel as text; text that isn't a number, like every other item
            // type, gives 0.
            try {
                return Integer.parseInt(((ScheduleBrowse) selectedAsset).getChannelId());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** the call sign of the channel a series records from ("current channel") */
    public String getChannelCallsign(EpgDataManager epg) {
        // The current-channel option takes the channel stored in the parameters; otherwise the
        // item's channel is used.
        int channelId = getRecordParameters().shouldRecordFromCurrentChannel()
                ? getRecordParameters().matchingChannelId : getMatchingChannelId();
        TvChannel channel = epg != null ? epg.getChannelWithId(channelId) : null;
        // No EPG or an unknown channel gives "".
        return channel != null ? channel.getCallSign() : "";
    }

    /** the options generateRecordingOptions made */
    public ArrayList<ChoiceDefinition> getAtvChoice() {
        return atvChoice;
    }

    /**
     * Makes the recording options for the item's state: record it (an episode, or the series with
     * its source, episodes and keep settings), enable, cancel or stop its task, edit or cancel the
     * series schedule, delete its recording, its season or its series.
     * @param indent extra left padding (px) of the series settings rows
     */
    public void generateRecordingOptions(EpgDataManager epg, int indent, Context context) {
        // Cleared first so that repeated calls don't stack up rows.
        atvChoice.clear();
        boolean isSeries = !TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(selectedAsset));
        ScheduleStatus taskStatus = recordingTask != null ? recordingTask.status : null;
        // Counts as recording when the task is ongoing, or when the item is itself an ongoing
        // recording.
        boolean recording = taskStatus == ScheduleStatus.ONGOING
                || (selectedAsset instanceof TvRecording && ((TvRecording) selectedAsset).getStatus() == ScheduleStatus.ONGOING);

        // Exactly one of three branches applies: a series schedule, then a single schedule or
        // task, then nothing yet with a recordable item. A series with a disabled task and no
        // ongoing recording gives record episode (id ENABLE_EPISODE_RECORDING), edit series, the
        // three settings rows, then cancel series.
        if (seriesRecordingSchedule != null) {
            if (recording) {
                atvChoice.add(new ChoiceDefinition(R.string.stop_recording));
            } else if (taskStatus == ScheduleStatus.TASK_DISABLED) {
                atvChoice.add(new ChoiceDefinition(ENABLE_EPISODE_RECORDING).titleId(R.string.record_episode));
            } else if (taskStatus != null) {
                atvChoice.add(new ChoiceDefinition(DISABLE_EPISODE_RECORDING).titleId(R.string.cancel_episode_recording));
            }
            atvChoice.add(new ChoiceDefinition(R.string.edit_series_recording));
            addSeriesSettings(indent);
            atvChoice.add(new ChoiceDefinition(R.string.cancel_series_recording));
        } else if (recordingSchedule != null || recordingTask != null) {
            // A single schedule or task gets one row: stop while ongoing, cancel otherwise.
            atvChoice.add(new ChoiceDefinition(recording ? R.string.stop_recording : R.string.cancel_single_recording));
        } else if (selectedAsset != null && recordingAsset == null && singleRecording == null
                && !(selectedAsset instanceof TvRecording) && RecordingsDataManager_v3.isRecordable(selectedAsset)) {
            if (isSeries) {
                atvChoice.add(new ChoiceDefinition(R.string.record_episode));
                atvChoice.add(new ChoiceDefinition(R.string.record_series));
                // An unrecorded episode gets record episode, then record series, then the three
                // settings rows.
                addSeriesSettings(indent);
            } else {
                atvChoice.add(new ChoiceDefinition(R.string.record));
            }
        }

        boolean recorded = recordingAsset != null || singleRecording != null || selectedAsset instanceof TvRecording;
        // Delete is hidden while recording, but the season and series delete rows below are added
        // regardless.
        if (recorded && !recording) {
            atvChoice.add(new ChoiceDefinition(R.string.delete_recording));
        }
        // Appears only when the item is an episode of a recorded season.
        if (getSelectedSeason() != null) {
            atvChoice.add(new ChoiceDefinition(R.string.delete_season_recording));
        }
        if (!seasonRecordings.isEmpty()) {
            atvChoice.add(new ChoiceDefinition(R.string.delete_series_recording));
        }
    }

    private void addSeriesSettings(int indent) {
        // Each settings row carries the submenu arrow, so the right key opens its sub-list through
        // shouldRespondOnKeyRight, and each is indented by the caller's value.
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_SOURCE).titleId(R.string.record_from_all_channels)
                .rightIcon(ChoiceDefinition.SUBMENU_ICON).indent(indent));
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_EPISODES_TYPE).titleId(R.string.record_new_episodes_only)
                .rightIcon(ChoiceDefinition.SUBMENU_ICON).indent(indent));
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_KEEP_TYPE).titleId(R.string.record_keep_5_episodes)
                .rightIcon(ChoiceDefinition.SUBMENU_ICON).indent(indent));
    }
}
