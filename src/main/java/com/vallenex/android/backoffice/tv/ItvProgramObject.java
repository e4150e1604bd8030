/*
 * Models one scheduled TV program read from a backoffice JSON object, keeping its data in six
 * separate units: common info, parental restriction, episodic, TV program, genre and purchasable.
 * Most getters delegate to one of those units, so replacing a unit through its setter changes what
 * later getters return. The JSON constructor builds every unit from the same parser and object,
 * and all but the genre unit share the static RESP_MAPPER, which maps each unit's field keys to
 * JSON keys. The Parcel constructor and writeToParcel must handle the units in the same order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvProgramObject extends ItvObject implements Genre, Episodic, Parcelable, EpgProgram {

    @SuppressWarnings("unused")
    private static final String TAG = ItvProgramObject.class.getSimpleName();

    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);
    private CommonInfoUnit mCommonInfo;
    private EpisodicUnit mEpisodic;
    private TvProgramUnit mTvProgram;
    private GenreUnit mGenre;
    /**
     * The field initializer runs before each constructor body, and each constructor shown then
     * replaces this value with its own parental unit.
     */
    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
    private PurchasableUnit mPurchasable;

    /**
     * Creates empty units for every field except mPurchasable, which stays null; writeToParcel
     * writes that null, and the Parcel constructor reads it back as null.
     */
    protected ItvProgramObject() {
        mCommonInfo = new CommonInfoImpl();
        mParental = new ParentallyRestrictedImpl();
        mEpisodic = new EpisodicImpl();
        mTvProgram = new TvProgramImpl();
        mGenre = new GenreImpl();
    }

    /**
     * Reads the units in exactly the order writeToParcel writes them; reordering either side would
     * hand each unit's bytes to the wrong class loader and type.
     */
    protected ItvProgramObject(Parcel in) {
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
    }

    /**
     * The genre unit comes from GenreFactory and gets no mapper, so RESP_MAPPER has no genre
     * entries; every other unit reads the same jsonObject through RESP_MAPPER.
     */
    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, jsonObject);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, jsonObject);
        mGenre = GenreFactory.newUnit(parser, jsonObject);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jsonObject);
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * A program whose end time is still ahead, so it is live or upcoming, takes its playability
     * from its channel when one is known; for example, with an end time of 10:00 the channel
     * decides at 9:30, while at 10:05 the common info unit decides.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        TvChannel channel = getChannel();
        if (getEndDateTime() > System.currentTimeMillis() && channel != null) {
            return channel.isTechnicallyPlayable();
        }
        return getCommonInfoUnit().isTechnicallyPlayable();
    }

    @Override
    public long getStartDateTime() {
        return mTvProgram.getStartDateTime();
    }

    /**
     * Comes from the TV program unit here; ItvSmartHighlightObject overrides it with its own
     * field.
     */
    @Override
    public int getDuration() {
        return mTvProgram.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvProgram.getEndDateTime();
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    /**
     * No null check is made, so setting null makes the delegating getters such as getStartDateTime
     * throw NullPointerException.
     */
    @Override
    public void setTvProgramUnit(TvProgramUnit unit) {
        mTvProgram = unit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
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
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    /**
     * Identity is the URI, so two objects with the same URI get the same unique id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Static and shared by every instance; each entry maps a key of the form Unit.field to an
     * array of JSON key names that BaseResponseDataMapper resolves. Some JSON keys feed two unit
     * fields: programId fills both the analytics sub-object id and the program id, and contentId
     * fills both the content id and the playable id.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            // ParentallyRestrictedUnit
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});

            // CommonInfoUnit
            map.put("CommonInfoUnit.uri", new String[]{"uri"});
            map.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            map.put("CommonInfoUnit.images", new String[]{"images", "image"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"programId"});

            // TvProgramUnit
            map.put("TvProgramUnit.channel_id", new String[]{"channelId"});
            map.put("TvProgramUnit.start_date_time", new String[]{"startDateTime"});
            map.put("TvProgramUnit.end_date_time", new String[]{"endDateTime"});
            map.put("TvProgramUnit.catchup_enabled", new String[]{"catchupTv"});
            map.put("TvProgramUnit.catchup_tv_trickplay", new String[]{"catchupTvTrickplay"});
            map.put("TvProgramUnit.restart_enabled", new String[]{"restartTV"});
            map.put("TvProgramUnit.restart_tv_trickplay", new String[]{"restartTvTrickplay"});
            map.put("TvProgramUnit.network_pause_ltv_enabled", new String[]{"pauseTV"});
            map.put("TvProgramUnit.network_pause_ltv_trickplay", new String[]{"pauseTvTrickplay"});
            map.put("TvProgramUnit.ndvr_enabled", new String[]{"ndvrAllowed"});
            map.put("TvProgramUnit.expires_date_time", new String[]{"catchupTvExpire"});
            map.put("TvProgramUnit.schedule_type", new String[]{"showType"});
            map.put("TvProgramUnit.repeat", new String[]{"repeat"});
            map.put("TvProgramUnit.duration", new String[]{"duration"});
            map.put("TvProgramUnit.hd", new String[]{"hd"});
            map.put("TvProgramUnit.cc", new String[]{"closedCaptioning"});
            map.put("TvProgramUnit.year", new String[]{"releasedYear"});
            map.put("TvProgramUnit.original_air_date", new String[]{"orgAirDate"});
            map.put("TvProgramUnit.program_id", new String[]{"programId"});
            map.put("TvProgramUnit.episodic", new String[]{"episodic"});
            map.put("TvProgramUnit.season_uri", new String[]{"seasonUri"});
            map.put("TvProgramUnit.series_uri", new String[]{"seriesUri"});


            //EpisodicUnit
            map.put("Episodic.episode_title", new String[]{"episodeTitle"});
            map.put("Episodic.episode_number", new String[]{"episodeNumber"});
            map.put("Episodic.season_number", new String[]{"seasonNumber"});
            map.put("Episodic.season_id", new String[]{"seasonId"});
            map.put("Episodic.series_id", new String[]{"seriesId"});

            // PurchasableUnit
            map.put("PurchasableUnit.price", new String[]{"price"});
            map.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            // Marks the purchased value for STRING_BOOLEAN conversion, so the unit receives a
            // boolean derived from the rentId string rather than the raw string.
            setTransformation("PurchasableUnit.purchased", ResponseDataMapper.ValueTransformation.STRING_BOOLEAN);
            map.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            map.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            map.put("PurchasableUnit.playable_id", new String[]{"contentId"});
            map.put("PurchasableUnit.purchase_proof_token", new String[]{"purchaseProofToken"});
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor; writeParcelable also records the class
        // name, which is why the reader passes each class's loader.
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
    }

    /**
     * The Parcelable framework uses this to rebuild instances through the Parcel constructor;
     * subclasses declare their own CREATOR so that they unmarshal as their own type.
     */
    public static final Parcelable.Creator<ItvProgramObject> CREATOR = new Parcelable.Creator<ItvProgramObject>() {
        @Override
        public ItvProgramObject createFromParcel(Parcel source) {
            return new ItvProgramObject(source);
        }

        @Override
        public ItvProgramObject[] newArray(int size) {
            return new ItvProgramObject[size];
        }
    };

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        this.mGenre = unit;
    }

    @Override
    public String getYear() {
        return mTvProgram.getYear();
    }

    @Override
    public String getOriginalAirDate() {
        return mTvProgram.getOriginalAirDate();
    }

    @Override
    public String getProgramId() {
        return mTvProgram.getProgramId();
    }

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

    /**
     * Goes through getTvProgramUnit(), so a unit replaced by setTvProgramUnit is used.
     */
    @Override
    public boolean isRepeat() {
        return getTvProgramUnit().isRepeat();
    }

    @Override
    public boolean isEpisodic() {
        return getTvProgramUnit().isEpisodic();
    }

    @Override
    public String getSeasonUri() {
        return getTvProgramUnit().getSeasonUri();
    }

    @Override
    public String getSeriesUri() {
        return getTvProgramUnit().getSeriesUri();
    }
}
