/*
 * Lists the backend's content types and, for each, the classes that parse it: browseClass for
 * items in lists and getDefaultClass for full details, the same class unless a second is given.
 * valueOfOpt turns a "contentType" string into a type. The flag methods then decide whether images
 * are asked for by tags, whether items draw as a poster stack and whether they count as live TV.
 * getDefaultDataManager picks which session manager loads the details.
 */
package com.vallenex.android.constants;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieDetailsObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;

/**
 * The content types of the backend. Each item's "contentType" is one of these names; the type
 * chooses the class that parses the item, one for items in lists (browse) and one for the full
 * details of an item.
 */
public enum ItvObjectType {
    /** anything else */
    GENERIC(ItvCommonObject.class),
    /**
     * A category uses ItvCategoryObject for both lists and details.
     */
    CATEGORY(ItvCategoryObject.class),
    /** roots of the content tree (the content list) */
    LIVE_TV(ItvRootObject.class),
    /**
     * The roots share ItvRootObject; LIVE_TV and DVR count as TV objects, VOD does not.
     */
    VOD(ItvRootObject.class),
    DVR(ItvRootObject.class),
    /** channels */
    LIVE_CHANNEL(ItvChannelObject.class),
    TV_CHANNEL(ItvChannelObject.class),
    /** a programme in the schedule; its details are a TV asset */
    TV_SCHEDULE(ItvProgramObject.class, ItvTvAssetObject.class),
    /** a TV series (for series recordings) */
    SERIES(ItvSeriesObject.class),
    /** results of the live search, grouped: movies, shows, seasons and their episodes */
    MOVIE(ItvTvMovieObject.class, ItvTvMovieDetailsObject.class),
    /**
     * SHOW, unlike the other search types, has one class for both lists and details.
     */
    SHOW(ItvTvShowObject.class),
    SEASON(ItvTvSeasonItemObject.class, ItvTvSeasonObject.class),
    EPISODE(ItvTvEpisodeItemObject.class, ItvTvEpisodeObject.class),
    /** on demand */
    ASSET(ItvVodAssetObject.class),
    VOD_SERIES(ItvVodSeriesObject.class),
    /**
     * The on-demand series and season each use the same class for lists and details.
     */
    VOD_SEASON(ItvVodSeasonObject.class),
    TRAILER(ItvTrailerObject.class),
    /** recordings and recording schedules */
    RECORDING(SingleRecording.class, SingleRecordingDetails.class),
    /**
     * RECORDING and SINGLE_RECORDING parse the same way; both count as TV objects and go to the
     * recordings manager.
     */
    SINGLE_RECORDING(SingleRecording.class, SingleRecordingDetails.class),
    SEASON_RECORDING(SeasonRecording.class, SeasonRecordingDetails.class),
    SINGLE_SCHEDULE(ScheduleBrowse.class),
    SERIES_SCHEDULE(ScheduleBrowse.class),
    APP_LIBRARY_ITEM(AppLibraryItem.class),
    /** a profile of the customer (shown with its avatar) */
    USER_ACCOUNT(ItvCommonObject.class),
    /** parental ratings */
    TV_RATING(ItvRating.class),
    /**
     * Both rating types parse as ItvRating.
     */
    MOVIE_RATING(ItvRating.class);

    /** the class of items of this type in lists */
    public final Class<?> browseClass;
    private final Class<?> defaultClass;

    /**
     * One class serves both lists and details.
     */
    ItvObjectType(Class<?> browseClass) {
        this(browseClass, browseClass);
    }

    ItvObjectType(Class<?> browseClass, Class<?> defaultClass) {
        this.browseClass = browseClass;
        this.defaultClass = defaultClass;
    }

    /** The class of the full details of an item of this type. */
    public Class<?> getDefaultClass() {
        return defaultClass;
    }

    /**
     * Whether the images of items of this type are asked of the image resizer by tags: the items
     * of the TV metadata catalogue (live search), which have no images of their own.
     */
    public boolean useImageTags() {
        // Only the TV metadata types qualify; on-demand and channel types return false.
        switch (this) {
            case MOVIE:
            case SHOW:
            case SEASON:
            case EPISODE:
            case SERIES:
                return true;
            default:
                return false;
        }
    }

    /** Whether items of this type show as a stack of posters (they hold several contents). */
    public boolean isStackOfPosters() {
        // These are the types that group other contents: on-demand series and seasons, season
        // recordings, and the search's shows, seasons and series.
        switch (this) {
            case VOD_SERIES:
            case VOD_SEASON:
            case SEASON_RECORDING:
            case SHOW:
            case SEASON:
            case SERIES:
                return true;
            default:
                return false;
        }
    }

    /** Whether items of this type come from live TV (channels, the schedule, its catalogue, recordings), not on demand. */
    public boolean isTVObject() {
        // VOD, ASSET, VOD_SERIES, VOD_SEASON, TRAILER, CATEGORY, GENERIC, the ratings,
        // APP_LIBRARY_ITEM and USER_ACCOUNT fall to false.
        switch (this) {
            case LIVE_TV:
            case DVR:
            case LIVE_CHANNEL:
            case TV_CHANNEL:
            case TV_SCHEDULE:
            case SERIES:
            case MOVIE:
            case SHOW:
            case SEASON:
            case EPISODE:
            case RECORDING:
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
            case SINGLE_SCHEDULE:
            case SERIES_SCHEDULE:
                return true;
            default:
                return false;
        }
    }

    /** The type named by the string, GENERIC when it names none. */
    public static ItvObjectType valueOfOpt(String name) {
        // The match is case-insensitive, so "vod_series" gives VOD_SERIES; null or an unknown name
        // gives GENERIC.
        if (name != null) {
            for (ItvObjectType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return GENERIC;
    }

    /**
     * The data manager that loads the details of items of this type: the EPG for channels and
     * programmes, the recordings manager for recordings, the search manager for live search
     * results, the VOD manager for on-demand items, else the session's generic manager.
     */
    public AbsDataManager getDefaultDataManager() {
        // Reads the session singleton on each call.
        ItvSession session = ItvSession.getInstance();
        AbsDataManager manager = null;
        switch (this) {
            case LIVE_CHANNEL:
            case TV_CHANNEL:
            case TV_SCHEDULE:
                manager = session.getEpg();
                break;
            case RECORDING:
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
            case SINGLE_SCHEDULE:
            case SERIES_SCHEDULE:
                manager = session.getRecordings_v3();
                break;
            case MOVIE:
            case SHOW:
            case SEASON:
            case EPISODE:
                manager = session.getSearchManager();
                break;
            case ASSET:
            case VOD_SERIES:
            case VOD_SEASON:
            case TRAILER:
                manager = session.getVodCategoriesManager();
                break;
            default:
                break;
        }
        // Types with no case here, and any case whose manager is null, use the session's generic
        // manager.
        return manager != null ? manager : session.getAnyManager();
    }
}
