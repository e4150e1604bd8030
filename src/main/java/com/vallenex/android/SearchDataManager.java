/*
 * Runs search for the app and loads full details for a found item. A search asks each root
 * searchable category for a search result object; the roots are copied from the edge manager when
 * the manager is built. Detail loading fetches JSON from the edge manager and parses it into a
 * movie, season, episode or show object. For all but seasons, the EPG data manager then attaches
 * channels to the item's sources. Any other type goes to that type's own default data manager.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchDataManager extends AbsDataManager {
    private static final String TAG = SearchDataManager.class.getSimpleName();

    public static final String QUERY_TYPE = "query_type";
    public static final String SEARCH_FILTERS_GENRES = "genres";
    public static final String SEARCH_FILTERS = "search_filters";
    public static final String SEARCH_FILTERS_CAST = "cast,crew";

    /**
     * Copied from the edge manager's root searchables once, in the constructor, so later changes
     * to that source are not seen here; the default search and getByType both read this list.
     */
    private final List<ItvRootObject> rootObjects;
    private final EpgDataManager epg;

    public SearchDataManager(ItvSession session, ItvEdgeManager edgeManager, EpgDataManager epg,
                             RecordingsDataManager_v3 recordingsDataManager) {
        super(session, edgeManager);
        this.epg = epg;
        rootObjects = new ArrayList<>(edgeManager.getRootSearchables());
    }

    @Override
    public void cleanup() {

    }

    /**
     * Returns search-related root categories
     *
     * @param substring search substring
     * @return list of ItvParentObjects, one for each root category, that could produce results
     */
    public List<ItvParentObject> getSearchables(String substring, String filters) {
        // Searches every root category, in constructor order.
        return getSearchables(substring, rootObjects, filters);
    }

    /**
     * Like getSearchables(String) but uses specified querying categories instead of the default root searchables.
     *
     * @param types     array of searchable ItvObjectTypes to use the search in, if empty or null, default list is used
     * @return list of ItvParentObjects, one for each category specified
     */
    public List<ItvParentObject> getSearchables(String substring, String filters, ItvObjectType... types) {
        List<ItvRootObject> selected;
        // Null types uses all roots. Otherwise each type is mapped to its root through getByType,
        // and GENERIC or types with no root are dropped. If nothing is left (for example an empty
        // array, or only GENERIC), the search falls back to all roots rather than returning an
        // empty list.
        if (types == null) {
            selected = rootObjects;
        } else {
            selected = new ArrayList<>(types.length);
            for (ItvObjectType type : types) {
                ItvRootObject root = type == ItvObjectType.GENERIC ? null : getByType(type);
                if (root != null) {
                    selected.add(root);
                }
            }
            if (selected.size() == 0) {
                selected = rootObjects;
            }
        }

        return getSearchables(substring, selected, filters);
    }

    public List<ItvParentObject> getSearchables(String substring, List<ItvRootObject> roots, String filters) {
        // The result has one entry per given root, in the same order, whatever getSearch returns
        // for it; an empty roots list gives an empty result.
        List<ItvParentObject> result = new ArrayList<>(roots.size());
        for (ItvRootObject root : roots) {
            result.add(root.getSearch(substring, filters));
        }
        return result;
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo info)
            throws InstantiationException, IOException, EdgeCommException {
        // Each of the four handled types fetches the details JSON and parses it into the matching
        // class. A parse or I/O failure is logged and yields null, while an EdgeCommException from
        // getDetails is not caught and reaches the caller. The cast to T is unchecked, so the
        // caller must expect the class that matches the item's type.
        JSONObject details;
        ItvLog.d(TAG, "get() " + info.getUri());
        switch (info.getType()) {
            case MOVIE:
                try {
                    details = edgeManager.getDetails(info);
                    ItvTvMovieObject movieObject = (ItvTvMovieObject) ItvJSONParser.parse(ItvTvMovieObject.class, details);
                    // Lets the EPG data manager attach channels to the parsed movie's sources
                    // before it is returned.
                    epg.setChannelForProgram(movieObject.getSources());
                    return (T) movieObject;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse MOVIE search result", e);
                    return null;
                }
            case SEASON:
                try {
                    details = edgeManager.getDetails(info);
                    // Seasons are returned as parsed, without the EPG channel step the other types
                    // get.
                    return  (T) ItvJSONParser.parse(ItvTvSeasonObject.class, details);
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse SEASON search result", e);
                    return null;
                }
            case EPISODE:
                try {
                    details = edgeManager.getDetails(info);
                    ItvTvEpisodeObject episodeObject = (ItvTvEpisodeObject) ItvJSONParser.parse(ItvTvEpisodeObject.class, details);
                    epg.setChannelForProgram(episodeObject.getSources());
                    // When the caller's item is an episode item, its main source's channel id and
                    // start time are copied onto the fetched episode, overwriting what the details
                    // carried, so the result keeps the airing that was picked.
                    if (info instanceof EpisodeItem) {
                        episodeObject.getMainSource().setChannelId(((EpisodeItem) info)
                                .getMainSource().getChannelId());
                        episodeObject.getMainSource().setStartDateTime(((EpisodeItem) info)
                                .getMainSource().getStartDateTime());
                    }
                    return (T) episodeObject;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse EPISODE search result", e);
                    return null;
                }
            case SHOW:
                try {
                    details = edgeManager.getDetails(info);
                    ItvTvShowObject showObject = (ItvTvShowObject) ItvJSONParser.parse(ItvTvShowObject.class, details);
                    epg.setChannelForProgram(showObject.getSources());
                    return (T) showObject;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse SHOW search result", e);
                    return null;
                }
            default:
                // Any other type is loaded by that type's own default data manager, so its
                // exceptions and null handling apply.
                return info.getType().getDefaultDataManager().get(info);
        }
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject object) {
        // Always returns null; this manager builds objects only through get.
        return null;
    }

    /**
     * Linear scan that returns the first root with exactly this type, or null when none matches.
     */
    public ItvRootObject getByType(ItvObjectType type) {
        for (ItvRootObject root : rootObjects) {
            if (root.getType() == type) {
                return root;
            }
        }
        return null;
    }
}
