/*
 * Program entry, used as the default schedule browse class, that adds a per-ImageUsage poster
 * cache to ItvProgramObject. Posters are held through weak references, so getPoster returns null
 * both for a usage that was never set and for a bitmap that was already collected. Parceling
 * carries only the superclass state.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ImageUsage;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

import org.json.JSONObject;

public class AndroidTvSchedule extends ItvProgramObject implements Parcelable {

    /**
     * Shared empty instance built with the no-argument constructor.
     */
    public static AndroidTvSchedule NULL = new AndroidTvSchedule();

    /**
     * One poster per ImageUsage; setPoster replaces any earlier entry for the same usage.
     */
    private EnumMap<ImageUsage, WeakReference<Bitmap>> images = new EnumMap<>(ImageUsage.class);

    public AndroidTvSchedule() {
        super();
    }

    protected AndroidTvSchedule(Parcel in) {
        super(in);
    }

    public AndroidTvSchedule (ItvJSONParser<?> parser, JSONObject parentJson) {
        super(parser, parentJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only superclass fields are written, so a copy read back through CREATOR starts with no
        // posters.
        super.writeToParcel(dest, flags);
    }

    public Bitmap getPoster(ImageUsage type) {
        WeakReference<Bitmap> weakRef = images.get(type);
        return weakRef != null ? weakRef.get() : null;

    }

    public void setPoster(ImageUsage type, Bitmap bitmap) {
        images.put(type, new WeakReference<>(bitmap));
    }

    public static final Parcelable.Creator<AndroidTvSchedule> CREATOR = new Parcelable.Creator<AndroidTvSchedule>() {
        @Override
        public AndroidTvSchedule createFromParcel(Parcel in) {
            return new AndroidTvSchedule(in);
        }

        @Override
        public AndroidTvSchedule[] newArray(int size) {
            return new AndroidTvSchedule[size];
        }
    };
}
