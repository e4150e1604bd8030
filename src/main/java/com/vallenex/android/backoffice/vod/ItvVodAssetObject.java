/*
 * Models an on-demand asset as a common object built from separate units: playable, purchasable,
 * video details, genre, episodic, VOD asset and credits. Most units are parsed from the same JSON
 * through the VOD_MAPPER key mapping, and each interface method forwards to its unit. Beside the
 * units sit the content provider ids, the app id, and a season and series that callers set later.
 * Parceling writes the units in a fixed order, then the credits as name/role pairs, then the
 * provider ids and the app id, and the parcel constructor must read them in exactly that order.
 * Episode navigation uses the season's episode list, and app redirection uses the session's app
 * library.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An on-demand asset (a movie, or an episode of a VOD series). Besides the common keys it reads
 * "duration" (s), "bookmarkPosition", "watched", "endCreditsDuration", "price", "rentTime" (min),
 * "resource":{"rentId","dueDate"}, "purchaseProofToken", "releasedYear", "hd", "closedCaptioning",
 * "trailer" (uri), "seriesTitle", "seriesUri", "seasonUri", "episodeTitle", "episodeNumber",
 * "seasonNumber", "genres", "credits":{"actors":[…],"directors":[…],"hosts":[…]},
 * "subscribed", "subscriptionPart", "appId" (an app that plays it), "tvnAssetId" and "tvnProviderId" (its ids at the content provider).
 */
public class ItvVodAssetObject extends ItvCommonObject implements VodAsset, Playable, Purchasable, VideoDetails,
        Genre, Episodic, Credits {

    /**
     * Maps each unit's field key to the JSON path it is read from. A two-element path such as
     * {"resource","rentId"} reads a nested key. The mapping starts from the common mapping and
     * adds to it, and ItvTrailerObject uses it as well.
     */
    static final ResponseDataMapper VOD_MAPPER = new CommonResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put(PlayableUnit.PLAYABLE_ID, new String[]{"contentId"});
            map.put(PlayableUnit.POSITION, new String[]{"bookmarkPosition"});
            map.put(PlayableUnit.DURATION, new String[]{"duration"});
            map.put(PlayableUnit.WATCHED, new String[]{"watched"});
            map.put(PlayableUnit.END_CREDITS_DURATION, new String[]{"endCreditsDuration"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            map.put(PurchasableUnit.PRICE, new String[]{"price"});
            map.put(PurchasableUnit.PURCHASED, new String[]{"resource", "rentId"});
            // The rent id is a string, so this transformation turns it into the boolean that the
            // purchased flag needs.
            setTransformation(PurchasableUnit.PURCHASED, ValueTransformation.STRING_BOOLEAN);
            map.put(PurchasableUnit.DUE_DATE, new String[]{"resource", "dueDate"});
            map.put(PurchasableUnit.RENT_TIME, new String[]{"rentTime"});
            // Uses the same "contentId" as the playable unit, so purchase and playback refer to
            // the same id.
            map.put(PurchasableUnit.PLAYABLE_ID, new String[]{"contentId"});
            map.put(PurchasableUnit.PURCHASE_PROOF_TOKEN, new String[]{"purchaseProofToken"});
            map.put(VideoDetailsUnit.TRAILER, new String[]{"trailer"});
            map.put(VideoDetailsUnit.YEAR, new String[]{"releasedYear"});
            map.put(VideoDetailsUnit.HD, new String[]{"hd"});
            map.put(VideoDetailsUnit.CC, new String[]{"closedCaptioning"});
            // The same "duration" key also feeds the playable unit. getDuration prefers the
            // playable unit's value and falls back to this one only when that value is not
            // positive.
            map.put(VideoDetailsUnit.DURATION, new String[]{"duration"});
            map.put(VideoDetailsUnit.FAVORITE, new String[]{"favorite"});
            map.put(VodAssetUnit.SERIES_TITLE, new String[]{"seriesTitle"});
            map.put(VodAssetUnit.SERIES_URI, new String[]{"seriesUri"});
            map.put(VodAssetUnit.SEASON_URI, new String[]{"seasonUri"});
            map.put(VodAssetUnit.SUBSCRIBED, new String[]{"subscribed"});
            map.put(VodAssetUnit.SUBSCRIPTION_PART, new String[]{"subscriptionPart"});
            map.put(EpisodicUnit.EPISODE_TITLE, new String[]{"episodeTitle"});
            map.put(EpisodicUnit.EPISODE_NUMBER, new String[]{"episodeNumber"});
            map.put(EpisodicUnit.SEASON_NUMBER, new String[]{"seasonNumber"});
            map.put(EpisodicUnit.SEASON_ID, new String[]{"seasonId"});
            map.put(EpisodicUnit.SERIES_ID, new String[]{"seriesId"});
        }
    };

    /** The asset's id at the advertising system's provider. */
    public static class TvnProviderUnit {
        /**
         * Both ids are fixed once built. An instance exists only when the asset id was non-empty
         * in the JSON or non-null in the parcel.
         */
        public final String assetId;
        public final String providerId;

        public TvnProviderUnit(String assetId, String providerId) {
            this.assetId = assetId;
            this.providerId = providerId;
        }
    }

    /**
     * Each unit holds one interface's data, and the setters below replace whole units. The copy
     * constructor shares units between objects, so a change made inside a unit shows in every
     * copy.
     */
    private PlayableUnit mPlayable;
    private PurchasableUnit mPurchasable;
    private VideoDetailsUnit mVideoDetails;
    private GenreUnit mGenre;
    private EpisodicUnit mEpisodic;
    private VodAssetUnit mVodAsset;
    private CreditsUnit mCredits;
    /**
     * Null when no asset id was given; the id getters then return "".
     */
    private TvnProviderUnit mTvnProvider;
    private String appId;
    /**
     * Neither read from the JSON nor written to the parcel; callers set these. Episode navigation
     * works only once mSeason is set.
     */
    private ItvVodSeasonObject mSeason;
    private ItvVodSeriesObject mSeries;

    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo, VOD_MAPPER);
        mPlayable = new PlayableImpl(VOD_MAPPER, parser, jo);
        mPurchasable = new PurchasableImpl(VOD_MAPPER, parser, jo);
        mVideoDetails = new VideoDetailsImpl(VOD_MAPPER, parser, jo);
        // The genre unit comes from a factory instead of the mapper, so its keys are not listed in
        // VOD_MAPPER.
        mGenre = GenreFactory.newUnit(parser, jo);
        mEpisodic = new EpisodicImpl(VOD_MAPPER, parser, jo);
        mVodAsset = new VodAssetImpl(VOD_MAPPER, parser, jo);
        // A missing "credits" object gives a CreditsImpl with empty lists rather than null.
        mCredits = new CreditsImpl(jo.optJSONObject("credits"));
        String tvnAssetId = jo.optString("tvnAssetId", "");
        // An empty or missing "tvnAssetId" means no provider unit, even when "tvnProviderId" is
        // present. An asset id without a provider id gives a provider id of "".
        mTvnProvider = tvnAssetId.isEmpty() ? null : new TvnProviderUnit(tvnAssetId, jo.optString("tvnProviderId", ""));
        appId = jo.optString("appId", "");
    }

    /** A copy that shares the units of the original. */
    public ItvVodAssetObject(ItvVodAssetObject original) {
        // The no-argument super parses nothing. The common data is then attached from the original
        // by reference.
        super();
        setCommonInfo(original.getCommonInfoUnit());
        setParentallyRestrictedUnit(original.getParentallyRestrictedUnit());
        setExternalSourceType(original.getExternalSourceType());
        // Units are shared, not copied. A change inside a unit, such as a new bookmark position,
        // shows on both objects, but replacing a unit through a setter affects only one of them.
        mPlayable = original.mPlayable;
        mPurchasable = original.mPurchasable;
        mVideoDetails = original.mVideoDetails;
        mGenre = original.mGenre;
        mEpisodic = original.mEpisodic;
        mVodAsset = original.mVodAsset;
        mCredits = original.mCredits;
        mTvnProvider = original.mTvnProvider;
        appId = original.appId;
        mSeason = original.mSeason;
        mSeries = original.mSeries;
    }

    protected ItvVodAssetObject(Parcel in) {
        super(in);
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mVodAsset = in.readParcelable(VodAssetImpl.class.getClassLoader());
        // Credits are rebuilt from plain name/role pairs, so the cast, actor, host and director
        // override strings do not survive parceling.
        CreditsImpl credits = new CreditsImpl(null);
        credits.setActors(readPeople(in));
        credits.setDirectors(readPeople(in));
        credits.setHosts(readPeople(in));
        mCredits = credits;
        String tvnAssetId = in.readString();
        String tvnProviderId = in.readString();
        // A null asset id means no provider unit. This matches writeToParcel, which writes null
        // for both ids when there is no unit.
        mTvnProvider = tvnAssetId == null ? null : new TvnProviderUnit(tvnAssetId, tvnProviderId);
        appId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mVodAsset, flags);
        // Each list is written as a count, followed by a name and a role per person. Null credits
        // or a null list write a count of 0 and read back as an empty list.
        writePeople(dest, mCredits == null ? null : mCredits.getActorsList());
        writePeople(dest, mCredits == null ? null : mCredits.getDirectorsList());
        writePeople(dest, mCredits == null ? null : mCredits.getHostsList());
        dest.writeString(mTvnProvider == null ? null : mTvnProvider.assetId);
        dest.writeString(mTvnProvider == null ? null : mTvnProvider.providerId);
        dest.writeString(appId);
    }

    private static void writePeople(Parcel dest, List<ItvPersonObject> people) {
        int n = people == null ? 0 : people.size();
        dest.writeInt(n);
        for (int i = 0; i < n; i++) {
            dest.writeString(people.get(i).getName());
            dest.writeString(people.get(i).getRole());
        }
    }

    private static List<ItvPersonObject> readPeople(Parcel in) {
        int n = in.readInt();
        List<ItvPersonObject> people = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = in.readString();
            // The name is read before the role, matching the order in writePeople.
            people.add(new ItvPersonObject(name, in.readString()));
        }
        return people;
    }

    public static final Parcelable.Creator<ItvVodAssetObject> CREATOR = new Parcelable.Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel source) {
            return new ItvVodAssetObject(source);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            return new ItvVodAssetObject[size];
        }
    };

    // ---- units ----

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        mPlayable = playableUnit;
    }

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        mVideoDetails = unit;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        mEpisodic = unit;
    }

    @Override
    public VodAssetUnit getVodAssetUnit() {
        return mVodAsset;
    }

    @Override
    public void setVodAssetUnit(VodAssetUnit unit) {
        mVodAsset = unit;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit creditsUnit) {
        mCredits = creditsUnit;
    }

    public TvnProviderUnit getTvnProviderUnit() {
        return mTvnProvider;
    }

    public void setTvnProviderUnit(TvnProviderUnit unit) {
        mTvnProvider = unit;
    }

    @Override
    public String getTvnAssetId() {
        // Returns "" rather than null when there is no provider unit.
        return mTvnProvider == null ? "" : mTvnProvider.assetId;
    }

    @Override
    public String getTvnProviderIdVod() {
        return mTvnProvider == null ? "" : mTvnProvider.providerId;
    }

    // ---- series and season ----

    public ItvVodSeasonObject getSeason() {
        return mSeason;
    }

    public void setSeason(ItvVodSeasonObject season) {
        mSeason = season;
    }

    public ItvVodSeriesObject getSeries() {
        return mSeries;
    }

    public void setSeries(ItvVodSeriesObject series) {
        mSeries = series;
    }

    /** The episode before (-1) or after (+1) this one in its season; fails when there is none. */
    public Promise<CommonInfo> getAdjacentEpisode(int direction) {
        // Copied to a local, so the callback uses the season that was checked here.
        ItvVodSeasonObject season = mSeason;
        if (season == null) {
            return Promise.forError(new IllegalStateException("Not an episode of a known season"));
        }
        // Resolves once the season's paging promise yields the episodes, and fails if that promise
        // fails. For example, with episodes [A, B, C] and this asset B, direction +1 gives C. With
        // this asset C, +1 gives index 3 and the promise fails with IndexOutOfBoundsException.
        return season.getPagingPromise().then(episodes -> {
            int index = indexOf(episodes) + direction;
            // The indexOf < 0 check catches an asset that is missing from the list. There the
            // index is -1 + direction, so +1 would give 0 and pass the bounds check.
            if (index < 0 || index >= episodes.size() || indexOf(episodes) < 0) {
                throw new IndexOutOfBoundsException("No episode at " + index);
            }
            return episodes.get(index);
        });
    }

    private int indexOf(List<CommonInfo> episodes) {
        for (int i = 0; i < episodes.size(); i++) {
            // Episodes are matched by URI; TextUtils.equals also treats two null URIs as equal.
            if (TextUtils.equals(episodes.get(i).getUri(), getUri())) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasNextEpisode() {
        // Uses the list the season already holds and loads nothing; a null season or a null list
        // gives false.
        List<CommonInfo> episodes = mSeason == null ? null : mSeason.getEpisodeList();
        if (episodes == null) {
            return false;
        }
        int index = indexOf(episodes);
        // With 3 episodes, this asset at index 1 gives true and at index 2 gives false; an asset
        // not in the list (-1) gives false.
        return index >= 0 && index < episodes.size() - 1;
    }

    public boolean hasPrevEpisode() {
        List<CommonInfo> episodes = mSeason == null ? null : mSeason.getEpisodeList();
        // True for any index above 0. Not found (-1) or first (0) gives false.
        return episodes != null && indexOf(episodes) > 0;
    }

    // ---- apps ----

    /** True when one of its streams opens another app. */
    public boolean hasAppProtocolResource() {
        for (PlayableResource resource : getMultiplePlayableResources()) {
            // Stops at the first resource with the APP protocol; no resources gives false.
            if (resource.getPlayableProtocol() == PlayableResource.Protocol.APP) {
                return true;
            }
        }
        return false;
    }

    /** The app of the session's app library that plays the asset, or null. */
    public AppLibraryItem getAppForRedirection() {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        // A missing app id, session or session data gives null rather than an error.
        ItvSession session = ItvSession.getInstance();
        SessionDataManager sessionData = session == null ? null : session.getSessionData();
        if (sessionData == null) {
            return null;
        }
        return AppLibraryItem.getAppForVodLaunch(sessionData.getApplicationLibraryItems().getContent(), appId);
    }

    public boolean hasThirdPartyAppMatch() {
        // Runs the full lookup on every call.
        return getAppForRedirection() != null;
    }

    // ---- resolved defaults ----

    @Override
    public int getDuration() {
        int duration = mPlayable == null ? 0 : mPlayable.getDuration();
        // The playable duration wins when positive; otherwise the video details' duration is used.
        // For example, playable 0 and details 5400 gives 5400. Without a details unit, the
        // playable value is returned, even if it is 0.
        return duration > 0 || mVideoDetails == null ? duration : mVideoDetails.getDuration();
    }

    @Override
    public String getPlayableId() {
        // Without a playable unit this falls back to the content id. With one, it returns the
        // unit's value as is.
        return mPlayable == null ? getContentId() : mPlayable.getPlayableId();
    }

    /** The rental ran out: it was rented, has a due date and that date passed. */
    public boolean isExpiredRent() {
        long due = getDueDate();
        // The due date is compared with System.currentTimeMillis(), so it is taken as epoch
        // milliseconds. A due date of 0 or less means no due date, which is never expired.
        return due > 0 && due < System.currentTimeMillis();
    }

    /** The stream URLs, for logs. */
    public String getResourceUrlsForLog() {
        StringBuilder sb = new StringBuilder();
        for (PlayableResource resource : getMultiplePlayableResources()) {
            // Each URL gets a trailing space that trim removes at the end, so two resources give
            // "urlA urlB" and none gives "".
            sb.append(resource.getPlaybackUrl()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Cast and crew. */
    static class CreditsImpl implements CreditsUnit {
        /**
         * The lists start empty, so the getters and join work without null checks when no credits
         * were given.
         */
        private List<ItvPersonObject> actors = new ArrayList<>();
        private List<ItvPersonObject> directors = new ArrayList<>();
        private List<ItvPersonObject> hosts = new ArrayList<>();
        /**
         * When set, these strings override the text built from the lists; null means the text is
         * built from the lists.
         */
        private String castString;
        private String actorString;
        private String hostString;
        private String directorString;

        CreditsImpl(JSONObject credits) {
            if (credits != null) {
                // Each default empty list is replaced by whatever parseList returns for that key.
                actors = ItvPersonObject.parseList(credits.optJSONArray("actors"));
                directors = ItvPersonObject.parseList(credits.optJSONArray("directors"));
                hosts = ItvPersonObject.parseList(credits.optJSONArray("hosts"));
            }
        }

        /**
         * A non-null override, even an empty one, is returned unchanged. Otherwise the names are
         * joined with ", ", so Ann and Bo give "Ann, Bo" and no people gives "".
         */
        private static String join(String given, List<ItvPersonObject> people) {
            if (given != null) {
                return given;
            }
            StringBuilder sb = new StringBuilder();
            for (ItvPersonObject person : people) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(person.getName());
            }
            return sb.toString();
        }

        @Override
        public void setHosts(List<ItvPersonObject> hosts) {
            this.hosts = hosts;
        }

        @Override
        public void setDirectors(List<ItvPersonObject> directors) {
            this.directors = directors;
        }

        @Override
        public void setActors(List<ItvPersonObject> actors) {
            this.actors = actors;
        }

        @Override
        public void setCastString(String castString) {
            this.castString = castString;
        }

        @Override
        public void setActorString(String actorString) {
            this.actorString = actorString;
        }

        @Override
        public void setHostString(String hostString) {
            this.hostString = hostString;
        }

        @Override
        public void setDirectorString(String directorString) {
            this.directorString = directorString;
        }

        @Override
        public String getDirector() {
            return join(directorString, directors);
        }

        @Override
        public String getCast() {
            if (castString != null) {
                return castString;
            }
            // The cast joins actors first and then hosts, so actors [Ann] and hosts [Bo] give
            // "Ann, Bo". Here actorString and hostString are ignored; only castString overrides
            // the result.
            List<ItvPersonObject> all = new ArrayList<>(actors);
            all.addAll(hosts);
            return join(null, all);
        }

        @Override
        public String getActors() {
            return join(actorString, actors);
        }

        @Override
        public String getHosts() {
            return join(hostString, hosts);
        }

        @Override
        public List<ItvPersonObject> getHostsList() {
            // Returns the stored list itself, not a copy; writeToParcel writes people from these
            // lists.
            return hosts;
        }

        @Override
        public List<ItvPersonObject> getDirectorsList() {
            return directors;
        }

        @Override
        public List<ItvPersonObject> getActorsList() {
            return actors;
        }
    }
}
