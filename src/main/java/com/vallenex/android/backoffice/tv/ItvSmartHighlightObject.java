/*
 * Extends a program entry with the data needed to play one highlight clip: a stripe name,
 * overrides for title and highlight name, its own duration, a playback URL and an encryption flag.
 * After JSON construction these fields hold defaults until their setters run. Its PlayableResource
 * methods give fixed answers: zero offsets and padding, trickplay always on, no header parameters,
 * and the protocol taken from ItvEdgeManager. Parceling writes the parent's units first and then
 * its own fields; stripeSelectedData and the protocol data map are not parcelled.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ItvSmartHighlightObject extends ItvProgramObject implements PlayableResource, Parcelable {
    private static final String TAG = ItvSmartHighlightObject.class.getSimpleName();


    private String stripeName;
    private String title = "";
    private String selectedHighlightName = "";
    /**
     * Zero until setDuration is called, because getDuration reads only this field and never the
     * parent's program unit.
     */
    private int duration;
    private String playbackUrl = "";
    /**
     * Must stay non-null: isEncrypted() unboxes it and writeToParcel tests it, so
     * setEncrypted(null) leads to NullPointerException.
     */
    private Boolean isEncrypted = false;
    private Map<String, Object> mProtocolData;

    private JSONObject stripeSelectedData = null;

    protected ItvSmartHighlightObject() {
        super();
    }

    /**
     * After super(in) has consumed the parent's units, reads the fields in the order writeToParcel
     * writes them; the int 1 maps back to true.
     */
    protected ItvSmartHighlightObject(Parcel in) {
        super(in);
        stripeName = in.readString();
        title = in.readString();
        selectedHighlightName = in.readString();
        duration = in.readInt();
        playbackUrl = in.readString();
        isEncrypted = in.readInt() == 1;
    }

    /**
     * Only the parent's units are parsed here; the highlight-specific fields keep their initial
     * values.
     */
    public ItvSmartHighlightObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
    }

    public String getStripeName() {
        return stripeName;
    }

    public void setStripeName(String stripeName) {
        this.stripeName = stripeName;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    /**
     * The value is discarded, so getAnalyticsSubObjectId still returns null.
     */
    @Override
    public void setAnalyticsSubobjectId(String analyticSubObjectId) {

    }

    @Override
    public boolean isCatchupTrickplayEnabled() {
        return true;
    }

    @Override
    public int getStartOffset() {
        return 0;
    }

    @Override
    public int getEndOffset() {
        return 0;
    }

    @Override
    public int getPadin() {
        return 0;
    }

    @Override
    public int getPadout() {
        return 0;
    }

    /**
     * The playback URL doubles as the identifier.
     */
    @Override
    public String getIdentifierUrl() {
        return playbackUrl;
    }

    /**
     * True once a non-empty URL has been set; setPlaybackUrl(null) would make this call throw.
     */
    @Override
    public boolean hasPlaybackUrl() {
        return !playbackUrl.isEmpty();
    }

    @Override
    public PlayableResource.Protocol getPlayableProtocol() {
        return ItvEdgeManager.getProtocol();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return null;
    }

    @Override
    public boolean isPCA() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted;
    }

    @Override
    public Boolean getEncrypted() {
        return isEncrypted;
    }

    @Override
    public String getEncryptionType() {
        return "";
    }

    /**
     * Header parameters are logged and dropped, so getHeaderParams always returns null.
     */
    @Override
    public void addHeaderParam(String headerName, String headerValue) {
        ItvLog.i(TAG, "Ignore addHeaderParam(key: %s, value: %s)", headerName, headerValue);
    }

    @Override
    public HashMap<String, String> getHeaderParams() {
        return null;
    }

    /**
     * Creates the map on the first put; until then getProtocolData returns null for every key.
     */
    @Override
    public void setProtocolData(String key, Object data) {
        if (mProtocolData == null) {
            mProtocolData = new HashMap<>();
        }
        mProtocolData.put(key, data);
    }

    @Override
    public Object getProtocolData(String key) {
        return mProtocolData == null ? null : mProtocolData.get(key);
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public void setEncrypted(Boolean encrypted) {
        isEncrypted = encrypted;
    }

    /**
     * An empty override falls back to the parent's title: with title "" the parent title is
     * returned, and with "Goals" the result is "Goals".
     */
    @Override
    public String getTitle() {
        return title.isEmpty() ? super.getTitle() : title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses the same fallback: a non-empty highlight name replaces the parent's episode title.
     */
    @Override
    public String getEpisodeTitle() {
        return selectedHighlightName.isEmpty() ? super.getEpisodeTitle() : selectedHighlightName;
    }

    public String getSelectedHighlightName() {
        return selectedHighlightName;
    }

    public void setSelectedHighlightName(String selectedHighlightName) {
        this.selectedHighlightName = selectedHighlightName;
    }

    public JSONObject getStripeSelectedData() {
        return stripeSelectedData;
    }

    public void setStripeSelectedData(JSONObject stripeSelectedData) {
        this.stripeSelectedData = stripeSelectedData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Calls the parent first so its units come first in the parcel, matching the Parcel
     * constructor; the encryption flag is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(stripeName);
        dest.writeString(title);
        dest.writeString(selectedHighlightName);
        dest.writeInt(duration);
        dest.writeString(playbackUrl);
        dest.writeInt(isEncrypted ? 1 : 0);
    }

    /**
     * Hides the parent's CREATOR so that unmarshalling yields this subclass with its extra fields.
     */
    public static final Parcelable.Creator<ItvSmartHighlightObject> CREATOR
            = new Parcelable.Creator<ItvSmartHighlightObject>() {
        @Override
        public ItvSmartHighlightObject createFromParcel(Parcel in) {
            return new ItvSmartHighlightObject(in);
        }

        @Override
        public ItvSmartHighlightObject[] newArray(int size) {
            return new ItvSmartHighlightObject[size];
        }
    };
}
