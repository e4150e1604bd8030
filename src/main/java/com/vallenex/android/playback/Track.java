/*
 * Describes one audio or subtitle choice. It is either a track of the playing content, identified
 * by its index among the player's tracks, or a configured language with arrIndex -1, a
 * resource-based display name and a priority. The class can be passed through a Parcel and
 * compared by index, off flag and language code. A static table, built once, maps three-letter
 * language codes back to two-letter ones.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * An audio or subtitle track a player offers, or one the app configures (a language with its
 * display name and its rank, see TrackUtils.renameAndSortAudioTracks).
 */
public class Track implements Parcelable {

    /** three-letter ISO 639-2 language codes to the two-letter ones ("eng" to "en") */
    public static final Map<String, String> ISO3_TO_LANGUAGE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        for (String language : Locale.getISOLanguages()) {
            try {
                // getISO3Language throws MissingResourceException for languages without a
                // three-letter code, and those are simply left out. If two languages gave the same
                // code, the later one would replace the earlier one.
                map.put(new Locale(language).getISO3Language(), language);
            } catch (MissingResourceException ignored) {
                // no three-letter code for it
            }
        }
        ISO3_TO_LANGUAGE_MAP = Collections.unmodifiableMap(map);
    }

    private final int arrIndex;
    private final String langCode;
    private final String languageName;
    private final boolean cc;
    private final boolean off;
    private int name = -1;
    private byte priority;

    /**
     * A configured language.
     * @param name string resource of its display name, -1 for none
     * @param priority its rank: higher comes first
     */
    public Track(Context context, String langCode, String languageName, int name, byte priority) {
        // When a resource is given, its text replaces languageName. arrIndex -1 marks the track as
        // configured rather than offered by the player.
        this(-1, langCode, name != -1 ? context.getString(name) : languageName, false, false);
        this.name = name;
        this.priority = priority;
    }

    /**
     * A track of the playing content.
     * @param arrIndex its index among the player's tracks of its kind
     * @param off the "no subtitles" choice
     */
    public Track(int arrIndex, String langCode, String languageName, boolean cc, boolean off) {
        this.arrIndex = arrIndex;
        // A null code becomes the empty code, so equals and hashCode can use langCode without a
        // null check.
        this.langCode = langCode != null ? langCode : "";
        // With no name, the code doubles as the display name.
        this.languageName = languageName != null ? languageName : this.langCode;
        this.cc = cc;
        this.off = off;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing either side alone
     * would shift every later field.
     */
    protected Track(Parcel in) {
        arrIndex = in.readInt();
        langCode = in.readString();
        languageName = in.readString();
        cc = in.readByte() != 0;
        off = in.readByte() != 0;
        name = in.readInt();
        priority = in.readByte();
    }

    public int getArrIndex() {
        return arrIndex;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    /** string resource of the configured display name, -1 when there is none */
    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /** closed captions (rather than subtitles) */
    public boolean isCC() {
        return cc;
    }

    public boolean isOff() {
        return off;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Track)) {
            return false;
        }
        Track other = (Track) o;
        // The display name, cc, name and priority are ignored here. Two configured tracks (both
        // arrIndex -1) with the same code are therefore equal.
        return arrIndex == other.arrIndex && off == other.off && langCode.equals(other.langCode);
    }

    @Override
    public int hashCode() {
        // Leaves out off, yet equal tracks still share a hash because off only narrows equality.
        return 31 * arrIndex + langCode.hashCode();
    }

    @Override
    public String toString() {
        return "Track[" + arrIndex + " " + langCode + (off ? " off" : "") + (cc ? " cc" : "") + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(arrIndex);
        dest.writeString(langCode);
        dest.writeString(languageName);
        dest.writeByte((byte) (cc ? 1 : 0));
        dest.writeByte((byte) (off ? 1 : 0));
        dest.writeInt(name);
        dest.writeByte(priority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
