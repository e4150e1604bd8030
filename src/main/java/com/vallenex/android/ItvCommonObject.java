/*
 * Serves as the base content object, built around two delegates: a parental-restriction unit and a
 * common-info unit. They are filled from JSON through a key mapper or restored from a Parcel. The
 * thumbnail and image getters return null while isRestricted() reports true. Equality and hashing
 * depend only on the URI. Two static flags, one for transcoder availability and one for disabled
 * playback, apply to every instance at once. The nested Image class parses a single image entry.
 * CommonResponseDataMapper supplies the JSON names that the delegates read.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link CommonInfo} implementation.
 * 
 * @see ParentallyRestrictedUnit
 * 
 */
public class ItvCommonObject extends ItvObject implements CommonInfo, Cloneable, Parcelable {
    private static final String                 TAG = "ItvCommonObject";

    /**
     * One shared instance is used by the no-argument constructor, so every object built that way
     * points to the same unit until it is replaced.
     */
    private static final ParentallyRestrictedUnit   DEFAULT_PARENTAL    = new ParentallyRestrictedImpl();

    /**
     * Starts as BACKOFFICE and changes only through the setter or the parcel constructor.
     */
    private ExternalSourceType               externalSourceType = ExternalSourceType.BACKOFFICE;

    /**
     * Static, so one call to setTranscoderAvailable covers every instance. isTranscoderAvailable
     * reads it.
     */
    public static boolean transcoderAvailable = false;
    /**
     * Starts as true. While it is true, every ASSET counts as technically playable, whatever its
     * resources are.
     */
    public static boolean isPlaybackDisabled = true;

    /**
     * turn transcoder service on/off
     *
     * @param available whether the transcoder is available
     */
    public static void setTranscoderAvailable(boolean available) {
        ItvLog.d(TAG, "transcoder available " + available);
        transcoderAvailable = available;
    }

    public static void setPlaybackDisabled(boolean playbackDisabled) {
        ItvLog.d(TAG, "playback disabled " + playbackDisabled);
        isPlaybackDisabled = playbackDisabled;
    }

    /**
     * Shared mapper used by the two-argument JSON constructor.
     */
    protected final static ResponseDataMapper RESP_MAPPER = new CommonResponseDataMapper();

    /**
     * contains attributes for {@link ParentallyRestrictedUnit}
     */
    private ParentallyRestrictedUnit                            mParentallyRestricted;

    /**
     * Contains common content information
     * 
     */
    private CommonInfoUnit                              mCommonInfo;

    public ItvCommonObject() {
        super(null, null);
        /** creating default  */
        mCommonInfo = new CommonInfoImpl();
        mParentallyRestricted = DEFAULT_PARENTAL;
    }

    /**
     * Replaces the shared default restriction unit with one built for the given type.
     */
    public ItvCommonObject(ItvObjectType type) {
        this();
        mParentallyRestricted = new ParentallyRestrictedImpl(type);
    }

    public ItvCommonObject(ItvJSONParser<?> parent, JSONObject jsonObject) {
        this(parent, jsonObject, RESP_MAPPER);
    }

    public ItvCommonObject(ItvJSONParser<?> parent, JSONObject jsonObject, ResponseDataMapper mapper) {
        // parse runs only after the ItvObject constructor has handled the same parser and JSON.
        super(parent, jsonObject);
        parse(parent, jsonObject, mapper);
    }

    protected void parse(ItvJSONParser<?> parser, JSONObject jo, ResponseDataMapper mapper) {
        // Both delegates are rebuilt from the JSON through the mapper, which replaces any previous
        // units.
        mParentallyRestricted = new ParentallyRestrictedImpl(mapper, parser, jo);
        mCommonInfo = new CommonInfoImpl(mapper, parser, jo);
        /** categories keep only images with a direct source */
        if (getType() == ItvObjectType.CATEGORY) {
            // Removing through the iterator allows entries to be dropped during the loop without a
            // ConcurrentModificationException.
            for (Iterator<Image> i = getImages().iterator(); i.hasNext(); ) {
                if (!i.next().direct) {
                    i.remove();
                }
            }
        }
    }

    @Override
    public String getThumbnail() {
        // A restricted object returns null here, even when the common-info unit holds a thumbnail.
        return isRestricted() ? null : mCommonInfo.getThumbnail();
    }

    @Override
    public Image getImage(ImageUsage usage) {
        return isRestricted() ? null : mCommonInfo.getImage(usage);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * hashCode and equals both use the URI, so two objects with the same URI collapse into one
     * entry in hash collections whatever their other fields hold.
     */
    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public boolean equals(Object o) {
        // Because of instanceof, a subclass instance with the same URI counts as equal. An object
        // with a null URI equals nothing, not even itself.
        if ((o instanceof ItvCommonObject) && (getUri() != null)) {
            return getUri().equals(((ItvCommonObject) o).getUri());
        }
        return false;
    }

    @Override
    public final boolean isTranscoderAvailable() {
        return transcoderAvailable;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // A CATEGORY always counts as playable. An ASSET counts as playable while playback is
        // disabled. Otherwise an ASSET defers to the common-info unit.
        return getType() != ItvObjectType.ASSET || isPlaybackDisabled || mCommonInfo.isTechnicallyPlayable();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return externalSourceType;
    }

    public void setExternalSourceType(ExternalSourceType externalSourceType) {
        this.externalSourceType = externalSourceType;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfoUnit) {
        mCommonInfo = commonInfoUnit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParentallyRestricted;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        mParentallyRestricted = parentallyRestrictedUnit;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: source ordinal, restriction unit,
     * then common info. Reordering ExternalSourceType changes what each stored ordinal decodes to.
     */
    protected ItvCommonObject(Parcel source) {
        super(null, null);
        externalSourceType = ExternalSourceType.values()[source.readInt()];
        mParentallyRestricted = source.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = source.readParcelable(CommonInfoImpl.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the parcel constructor. No ItvObject state is written, and
        // the constructor passes null to super to match.
        dest.writeInt(externalSourceType.ordinal());
        dest.writeParcelable(mParentallyRestricted, flags);
        dest.writeParcelable(mCommonInfo, flags);
    }

    public static final Creator<ItvCommonObject> CREATOR = new Creator<ItvCommonObject>() {
        @Override
        public ItvCommonObject createFromParcel(Parcel source) {
            return new ItvCommonObject(source);
        }

        @Override
        public ItvCommonObject[] newArray(int size) {
            return new ItvCommonObject[size];
        }
    };

    /**
     * Immutable image reference with a URL and usage. Only entries whose imageSource is something
     * other than "default" are marked direct.
     */
    public static class Image implements Parcelable {
        /*
         * Response for Image data :
         * 
         * "image" : { "URLprefix" :
         * "http://203.0.113.10:8100/media/project/image.jpg?width="
         * , "URLsuffix" : "" , "format" : "jpg" ,
         * "imageSource" : "DIRECT" , "usage" : "POSTER" } ,
         */

        public final String     source;
        public final String     prefix;
        public final String     suffix;
        public final String     format;
        public final ImageUsage usage;
        public final boolean    direct;

        public Image(JSONObject jsonObject) throws JSONException, IllegalArgumentException {

            if (null == jsonObject) {
                throw new JSONException("Can't generate image from null JSON");
            }

            // getString throws JSONException when a key is missing, and valueOf throws
            // IllegalArgumentException for an unknown usage. parseFromJSONArray catches both.
            prefix = jsonObject.getString("URLprefix");
            suffix = jsonObject.getString("URLsuffix");
            // The URL is the prefix followed by the suffix. For example, prefix "a?w=" and suffix
            // "300" give "a?w=300".
            source = prefix + suffix;
            usage = ImageUsage.valueOf(jsonObject.getString("usage"));
            // The check ignores case, so "DEFAULT" gives false, while "DIRECT" or any other value
            // gives true.
            direct = !jsonObject.getString("imageSource").equalsIgnoreCase("default");
            // A missing format defaults to png, and bmp is rewritten to jpg.
            String f = jsonObject.optString("format", "png");
            if ("bmp".equalsIgnoreCase(f)) {
                // BMP images are loaded as JPG.
                f = "jpg";
            }
            format = f;
        }

        /**
         * Reads fields in the order writeToParcel writes them, with usage stored as an enum
         * ordinal.
         */
        public Image(Parcel src) {
            prefix = src.readString();
            suffix = src.readString();
            source = src.readString();
            usage = ImageUsage.values()[src.readInt()];
            direct = src.readByte() != 0;
            format = src.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(prefix);
            dest.writeString(suffix);
            dest.writeString(source);
            dest.writeInt(usage.ordinal());
            dest.writeByte((byte) (direct ? 1 : 0));
            dest.writeString(format);
        }

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel source) {
                return new Image(source);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        /**
         * Entries that are invalid or not direct are logged or skipped, so the result can be
         * shorter than the array, and an empty array gives an empty list.
         */
        public static List<Image> parseFromJSONArray(JSONArray array) {
            List<Image> images = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                try {
                    Image image = new Image(array.getJSONObject(i));
                    if (image.direct)
                        images.add(image);
                } catch (JSONException e) {
                    ItvLog.w(TAG, "Invalid image JSON: " + e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "Invalid image usage: " + e.toString());
                }
            }
            return images;
        }

        @Override
        public String toString() {
            return source;
        }

        /**
         * source is not written; the constructor rebuilds it from prefix and suffix. Writing
         * "DIRECT" or "DEFAULT" keeps direct intact on a round trip, while a bmp format comes back
         * as jpg.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("URLprefix", prefix);
            json.put("URLsuffix", suffix);
            json.put("format", format);
            json.put("imageSource", direct? "DIRECT": "DEFAULT");
            json.put("usage", usage.name());
            return json;
        }
    }

    public static class CommonResponseDataMapper extends BaseResponseDataMapper {

        protected CommonResponseDataMapper() {
        }

        /**
         * Each entry maps a logical key that the units read to an array of one or more JSON names.
         */
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {

            /**
             * {@link ParentallyRestrictedImpl}
             */
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("ParentalyRestricted.type", new String[] { "contentType" });

            /**
             * {@link CommonInfoImpl}
             */
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
            map.put("CommonInfoUnit.children", new String[] { "children" });
            map.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
            map.put("PlayableResource.resource_protocol", new String[] { "protocol" });

            // Reads the same "protocol" field as resource_protocol, and the transformation below
            // turns that string into a Boolean through Protocol.isTechnicallyPlayable.
            map.put("CommonInfoUnit.technically_playable", new String[] { "protocol" });
            setTransformation("CommonInfoUnit.technically_playable", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return PlayableResource.Protocol.isTechnicallyPlayable(value);
                }
            });
        }
    }
}
