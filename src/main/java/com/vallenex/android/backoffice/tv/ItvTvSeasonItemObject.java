/*
 * Parses exactly as ItvTvSeasonObject, including its episodes, and declares nothing else.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/** A season of a series as search lists it (its episodes come with its details). */
public class ItvTvSeasonItemObject extends ItvTvSeasonObject {

    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
    }
}
