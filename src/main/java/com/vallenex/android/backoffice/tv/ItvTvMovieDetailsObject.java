/*
 * Parses exactly as ItvTvMovieObject and declares no fields, parcel constructor or CREATOR of its
 * own.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/** The full details of a movie found by the live search. */
public class ItvTvMovieDetailsObject extends ItvTvMovieObject {
    public ItvTvMovieDetailsObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
    }
}
