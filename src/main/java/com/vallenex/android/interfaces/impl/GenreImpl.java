/*
 * Holds a single genre string, set through setGenre or restored from a Parcel; there is no JSON
 * constructor.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.GenreUnit;

/** The genre string of a content item. */
public class GenreImpl implements GenreUnit {

    private String genre = "";

    public GenreImpl() {
    }

    /**
     * Reads the one string that writeToParcel writes.
     */
    protected GenreImpl(Parcel in) {
        genre = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(genre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GenreImpl> CREATOR = new Parcelable.Creator<GenreImpl>() {
        @Override
        public GenreImpl createFromParcel(Parcel source) {
            return new GenreImpl(source);
        }

        @Override
        public GenreImpl[] newArray(int size) {
            return new GenreImpl[size];
        }
    };

    @Override
    public String getGenre() {
        return genre;
    }

    @Override
    public void setGenre(String genre) {
        // A null genre is stored as an empty string, so getGenre returns "" rather than null after
        // setGenre(null).
        this.genre = genre == null ? "" : genre;
    }
}
