/*
 * Builds the languages a viewer can choose from the app's resources, pairing a code array with a
 * name array by index.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/** A language the viewer can prefer for audio and subtitles: its name and ISO 639-2 code. */
public class LanguageModel {
    private final int value;
    private final String label;
    private final String iso3;

    public LanguageModel(int value, String label, String iso3) {
        this.value = value;
        this.label = label;
        this.iso3 = iso3;
    }

    /** its id among the languages offered */
    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /** the three-letter code stored as the preference ("eng") */
    public String getIso3() {
        return iso3;
    }

    /** The languages the build configures (the three-letter codes of audio_track_language_codes). */
    public static List<LanguageModel> getLanguage(Context context) {
        Resources resources = context.getResources();
        String[] codes = resources.getStringArray(R.array.audio_track_language_codes);
        TypedArray names = resources.obtainTypedArray(R.array.audio_track_language_names);
        List<LanguageModel> languages = new ArrayList<>();
        try {
            // Pairing stops at the shorter array; codes not exactly three characters long are
            // skipped, and value counts only kept entries, so codes eng, xx, spa give eng 0 and
            // spa 1.
            for (int i = 0; i < codes.length && i < names.length(); i++) {
                if (codes[i].length() == 3) {
                    languages.add(new LanguageModel(languages.size(), names.getString(i), codes[i]));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even when reading a name throws.
            names.recycle();
        }
        return languages;
    }
}
