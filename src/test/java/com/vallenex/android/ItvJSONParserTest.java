/*
 * Checks that ItvJSONParser.parse picks the object class from a JSON object's contentType and maps
 * keys onto getters, including nested credits, episodes, recordings, resources and parent seasons.
 * The one-argument form gives the list item and parse(json, false) gives the details object. A
 * final test shows ItvList dropping items whose type it doesn't know. The JSON is written with
 * unquoted keys and single-quoted strings, which org.json's parser accepts.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.remotescheduler.RsSchedule;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.utils.SharedUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each content type of the back office's JSON becomes its object (list item and details). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItvJSONParserTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * The result type is inferred from the assignment, so assigning to a variable of the wrong
     * class fails with ClassCastException; each assignment doubles as a type check.
     */
    private static <T> T browse(String text) throws Exception {
        return ItvJSONParser.parse(json(text));
    }

    /**
     * false selects the details form of the same JSON.
     */
    private static <T> T details(String text) throws Exception {
        return ItvJSONParser.parse(json(text), false);
    }

    @Test
    public void channelsAndProgrammes() throws Exception {
        ItvChannelObject channel = browse("{contentType:'TV_CHANNEL',contentId:'c5',title:'News',channelId:5,"
                + "channelNumber:'5',callSign:'NWS',channelType:'PPV',catchupTv:true,ndvrAllowed:true}");
        // channelId is read as a number, while channelNumber stays the string given.
        assertEquals(5, channel.getChannelId());
        assertEquals("5", channel.getChannelNumber());
        assertEquals("NWS", channel.getCallSign());
        assertEquals(TvChannelUnit.ChannelType.PPV, channel.getChannelType());
        // channelType PPV becomes the enum value, and ndvrAllowed drives isNDVREnabled.
        assertTrue(channel.isNDVREnabled());

        String programme = "{contentType:'TV_SCHEDULE',contentId:'p1',programId:'prg1',title:'Show',channelId:5,"
                + "startDateTime:1000,endDateTime:3601000,duration:3600,seasonNumber:2,episodeNumber:3}";
        ItvProgramObject item = browse(programme);
        // Class equality, not instanceof: browsing a schedule gives exactly ItvProgramObject,
        // while the details form of the same JSON gives an ItvTvAssetObject.
        assertEquals(ItvProgramObject.class, item.getClass());
        assertEquals(ItvObjectType.TV_SCHEDULE, item.getType());
        assertEquals(1000L, item.getStartDateTime());
        assertEquals("prg1", item.getProgramId());
        ItvTvAssetObject asset = details(programme);
        assertEquals(3, asset.getEpisodeNumber());
    }

    @Test
    public void onDemand() throws Exception {
        ItvVodAssetObject asset = browse("{contentType:'ASSET',contentId:'m1',title:'Film',duration:5400,price:3.99,"
                + "rentTime:2880,bookmarkPosition:60,tvnAssetId:'T1',tvnProviderId:'P1'}");
        assertEquals(5400, asset.getDuration());
        // price keeps its decimals; bookmarkPosition becomes getPosition and tvnProviderId becomes
        // getTvnProviderIdVod.
        assertEquals(3.99, asset.getPrice(), 0.001);
        assertEquals(60, asset.getPosition());
        assertEquals("T1", asset.getTvnAssetId());
        assertEquals("P1", asset.getTvnProviderIdVod());
        assertTrue(browse("{contentType:'VOD_SERIES',contentId:'s1',title:'Series',children:'/c'}") instanceof ItvVodSeriesObject);
        assertTrue(browse("{contentType:'VOD_SEASON',contentId:'s1-1',seasonNumber:1}") instanceof ItvVodSeasonObject);
        assertTrue(browse("{contentType:'TRAILER',contentId:'t1'}") instanceof ItvTrailerObject);

        // the cast and directors outlive a parcel, as when an intent hands the title to a screen
        ItvVodAssetObject film = SharedUtils.deepClone(browse("{contentType:'ASSET',contentId:'m2',title:'Film',"
                + "credits:{actors:[{name:'Ann',role:'Eve'}],directors:['Dan']}}"));
        // Actors carry a name and a role; directors are plain strings in the JSON but come back as
        // objects with a name.
        assertEquals("Ann", film.getActorsList().get(0).getName());
        assertEquals("Eve", film.getActorsList().get(0).getRole());
        assertEquals("Dan", film.getDirectorsList().get(0).getName());
    }

    @Test
    public void liveSearchResults() throws Exception {
        assertTrue(browse("{contentType:'MOVIE',contentId:'mv'}") instanceof ItvTvMovieObject);
        String season = "{contentType:'SEASON',contentId:'se',seasonNumber:4,episodes:[{contentType:'EPISODE',"
                + "contentId:'e1',mainSource:{contentType:'TV_SCHEDULE',contentId:'p9',startDateTime:1}}]}";
        CommonInfo item = browse(season);
        // A SEASON browses to ItvTvSeasonItemObject; its details build an ItvTvSeasonObject with
        // the nested EPISODE parsed as an ItvTvEpisodeItemObject.
        assertEquals(ItvTvSeasonItemObject.class, item.getClass());
        ItvTvSeasonObject seasonDetails = details(season);
        assertEquals(ItvTvSeasonObject.class, seasonDetails.getClass());
        assertEquals(4, seasonDetails.getNumber());
        assertEquals(1, seasonDetails.getEpisodes().length);
        assertTrue(seasonDetails.getEpisodes()[0] instanceof ItvTvEpisodeItemObject);
    }

    @Test
    public void recordingsAndSchedules() throws Exception {
        // taskId has the form id@timestamp, and resources hold the playable URLs with their padIn
        // and padOut.
        String recording = "{contentType:'SINGLE_RECORDING',id:'r1',contentId:'r1',title:'Show',taskId:'t1@2024-05-01T20:00:00Z',"
                + "scheduleId:'s1',status:'ASSET_FULL',lockAsset:true,startDateTime:1000,endDateTime:2000,"
                + "resources:[{url:'http://rs/r1.m3u8',protocolInfo:'protocol=HLS;encryption=None',padIn:60,padOut:120}]}";
        SingleRecording single = browse(recording);
        assertEquals("r1", single.getId());
        assertEquals(ScheduleStatus.ASSET_FULL, single.getStatus());
        // lockAsset maps to isProtected.
        assertTrue(single.isProtected());
        // The schedule start comes from the timestamp after the @ in taskId, in epoch
        // milliseconds, not from startDateTime.
        assertEquals(1714593600000L, single.getScheduleStartDateTime());
        // scheduleId becomes the content id of a schedule object.
        assertEquals("s1", single.getSchedule().getContentId());
        // The single resource is the default playable one, and padIn is read as getPadin.
        assertEquals("http://rs/r1.m3u8", single.getDefaultPlayableResource().getPlaybackUrl());
        assertEquals(60, single.getDefaultPlayableResource().getPadin());

        JSONObject withSeason = json(recording).put("parentSeason", json(
                "{contentType:'SEASON_RECORDING',contentId:'ser1',seriesId:'ser1',seasonNumber:2}"));
        // The details form parses parentSeason into a season object with its seriesId.
        SingleRecordingDetails detailsObject = ItvJSONParser.parse(withSeason, false);
        assertEquals("ser1", detailsObject.getParentSeason().getSeriesId());

        String season = "{contentType:'SEASON_RECORDING',contentId:'ser1',seriesId:'ser1',seasonNumber:2,suggestedEpisodeIdx:1,"
                + "recordings:[" + recording + "," + recording.replace("'r1'", "'r2'") + "]}";
        SeasonRecording seasonRecording = browse(season);
        assertEquals(2, seasonRecording.getRecordings().size());
        assertEquals("r2", seasonRecording.getSuggestedEpisode().getId());
        // Each recording's parent is the very season object that holds it, not a copy.
        assertSame(seasonRecording, seasonRecording.getRecordings().get(0).getParentSeason());
        assertTrue(details(season) instanceof SeasonRecordingDetails);

        ScheduleBrowse schedule = browse("{contentType:'SERIES_SCHEDULE',contentId:'sch',programId:'p',seriesId:'ser1',channelId:5}");
        assertEquals("ser1", schedule.getSeriesId());
        // A numeric channelId comes back as a string.
        assertEquals("5", schedule.getChannelId());

        JSONObject rs = json("{id:'rs1',type:'SINGLE_SCHEDULE',programId:'p1',channelId:'7',"
                + "recordingTasks:[{id:'task1',channelId:7,startDateTime:5000,state:'DISABLED'}]}");
        // This overload names the class to build; the JSON carries type and id instead of
        // contentType and contentId, and both still map.
        RsSchedule rsSchedule = ItvJSONParser.parse(RsSchedule.class, rs);
        assertEquals("rs1", rsSchedule.getContentId());
        assertEquals(ItvObjectType.SINGLE_SCHEDULE, rsSchedule.getType());
        // parseRecordingTask reads the recording task: its DISABLED state becomes TASK_DISABLED,
        // and its scheduleId is the schedule's id.
        assertEquals(ScheduleStatus.TASK_DISABLED, RsSchedule.parseRecordingTask(rs).status);
        assertEquals("rs1", RsSchedule.parseRecordingTask(rs).scheduleId);
    }

    @Test
    public void listsDropItemsOfUnknownTypes() throws Exception {
        JSONArray array = new JSONArray("[{contentType:'ASSET',contentId:'a'},{contentType:'NO_SUCH_TYPE',contentId:'x'},"
                + "{contentType:'TV_RATING',id:'TV-14',level:4}]");
        // Of the three items, the NO_SUCH_TYPE one is dropped, leaving the asset and the
        // TV_RATING, which becomes an ItvRating with its level.
        ItvList<CommonInfo> list = new ItvList<CommonInfo>().parseFromJSONArray(array);
        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof ItvVodAssetObject);
        assertTrue(list.get(1) instanceof ItvRating);
        assertEquals(4, ((ItvRating) list.get(1)).getLevel());
    }
}
