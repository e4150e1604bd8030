/*
 * Holds what parental control needs to judge a content item: its object type, an adult mark and
 * its rating, filled from JSON or a Parcel. The rating is kept twice. The raw JSON text is what
 * gets parcelled. The parsed AssetParentalData is transient and rebuilt lazily by getRatingData
 * after unparcelling. The restriction checks combine the item's own marks with the lock state held
 * by the ItvSession singleton.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * The parental data of a content item: its type, adult mark and rating. Whether it is restricted
 * is asked of the session's {@link ParentalControlManager} each time.
 */
public class ParentallyRestrictedImpl implements ParentallyRestrictedUnit {

    private ItvObjectType type = ItvObjectType.GENERIC;
    /**
     * One of UNKNOWN, IS_ADULT or NON_ADULT from the interface, or any number the response sent.
     */
    private int adult = UNKNOWN;
    private String ratingJson;
    /**
     * Transient, so a copy made from a Parcel starts with this null and ratingParsed false; the
     * first getRatingData call fills it from ratingJson.
     */
    private transient ParentalControlManager.AssetParentalData ratingData;
    private transient boolean ratingParsed;

    public ParentallyRestrictedImpl() {
    }

    public ParentallyRestrictedImpl(ItvObjectType type) {
        this.type = type == null ? ItvObjectType.GENERIC : type;
    }

    public ParentallyRestrictedImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        type = ItvObjectType.valueOfOpt(mapper.valueFor(parser, jo, TYPE, ""));
        // A JSON boolean becomes IS_ADULT or NON_ADULT and a number is taken as it is. Any other
        // value, such as a string, leaves UNKNOWN.
        Object adultValue = mapper.valueFor(parser, jo, ADULT, (Object) null);
        if (adultValue instanceof Boolean) {
            adult = (Boolean) adultValue ? IS_ADULT : NON_ADULT;
        } else if (adultValue instanceof Number) {
            adult = ((Number) adultValue).intValue();
        }
        Object rating = mapper.valueFor(parser, jo, RATING_DATA, (Object) null);
        // The raw value is turned into text so the rating can be written to a Parcel. The parsed
        // form is built at once and marked as parsed, so getRatingData never parses it again.
        ratingJson = rating == null ? null : rating.toString();
        ratingData = ParentalControlManager.AssetParentalData.from(rating);
        ratingParsed = true;
    }

    protected ParentallyRestrictedImpl(Parcel in) {
        // The enum is stored by ordinal, so writer and reader must share the same ItvObjectType
        // constants in the same order.
        type = ItvObjectType.values()[in.readInt()];
        adult = in.readInt();
        ratingJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeInt(adult);
        dest.writeString(ratingJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ParentallyRestrictedImpl> CREATOR = new Parcelable.Creator<ParentallyRestrictedImpl>() {
        @Override
        public ParentallyRestrictedImpl createFromParcel(Parcel source) {
            return new ParentallyRestrictedImpl(source);
        }

        @Override
        public ParentallyRestrictedImpl[] newArray(int size) {
            return new ParentallyRestrictedImpl[size];
        }
    };

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        ParentalControlManager parental = ItvSession.getInstance() == null ? null : ItvSession.getInstance().getParental();
        // Without a session or a parental manager, it answers with a Response built from false and
        // 0 instead of asking for permissions.
        return parental == null ? new ParentalControlManager.Response(false, 0) : parental.getPermissions(this);
    }

    @Override
    public String getRating() {
        ParentalControlManager.AssetParentalData data = getRatingData();
        return data == null ? "" : data.ratingId;
    }

    @Override
    public synchronized ParentalControlManager.AssetParentalData getRatingData() {
        // Parses at most once: the flag is set first, so a failed parse is not retried, and
        // synchronized keeps two threads from both parsing. Text starting with "{" is tried as a
        // JSONObject. If that throws, the string itself is passed to AssetParentalData.from, as is
        // any other text or null.
        if (!ratingParsed) {
            ratingParsed = true;
            Object json = ratingJson;
            if (ratingJson != null && ratingJson.startsWith("{")) {
                try {
                    json = new JSONObject(ratingJson);
                } catch (org.json.JSONException ignored) {
                }
            }
            ratingData = ParentalControlManager.AssetParentalData.from(json);
        }
        return ratingData;
    }

    /** Restricted while the session's parental control doesn't allow it (always without a session). */
    @Override
    public boolean isRestricted() {
        ItvSession session = ItvSession.getInstance();
        return session == null || session.isRestricted(this);
    }

    /** Restricted by its own marks, whatever the lock: adult, or rated as adult. */
    @Override
    public boolean isMarkedAsRestricted() {
        return isAdultOrRatingIsAdult();
    }

    @Override
    public int getAdult() {
        return adult;
    }

    @Override
    public boolean isAdultOrRatingIsAdult() {
        ParentalControlManager.AssetParentalData data = getRatingData();
        // True when either source says adult. For example, adult UNKNOWN with rating data marked
        // adult still gives true.
        return adult == IS_ADULT || (data != null && data.adult);
    }

    @Override
    public ItvObjectType getType() {
        return type;
    }

    public void setType(ItvObjectType type) {
        this.type = type;
    }
}
