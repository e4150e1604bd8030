/*
 * Picks, from a content's (option id, language) pairs, those whose language matches the viewer's
 * preferences, ranked by preference. Both sides go through normalize, so region suffixes and
 * three-letter codes compare equal to two-letter codes.
 */
package com.vallenex.android.playback;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Helpers of the content downloader. */
public class ContentDownloaderUtils {

    private ContentDownloaderUtils() {
    }

    /**
     * The options in the languages preferred, in the order of the preferences (languages compared
     * by their first part, "en" matches "en-US" and "eng").
     * @param options (option id, language) pairs
     */
    public static List<Pair<Integer, String>> findPreferredLanguageOptions(List<Pair<Integer, String>> options, String[] preferredLanguages) {
        List<Pair<Integer, String>> result = new ArrayList<>();
        if (options == null || preferredLanguages == null) {
            return result;
        }
        for (String preferred : preferredLanguages) {
            String wanted = normalize(preferred);
            // Null or blank preferences normalize to empty and are skipped, so they never match
            // options that have no language.
            if (wanted.isEmpty()) {
                continue;
            }
            for (Pair<Integer, String> option : options) {
                // The contains check keeps an option that matches two preferences (say "en" and
                // "en-GB") at its first, higher-ranked place. Example: preferences {"fr", "en"}
                // with options (1, "eng") and (2, "fr-CA") give (2, "fr-CA") then (1, "eng").
                if (wanted.equals(normalize(option.second)) && !result.contains(option)) {
                    result.add(option);
                }
            }
        }
        return result;
    }

    /** the two-letter code of the language ("eng", "en-US" give "en") */
    private static String normalize(String language) {
        if (language == null) {
            return "";
        }
        // Only the part before the first dash or underscore counts, trimmed and lower-cased, so
        // "ENG_us" gives "eng". A three-letter code is then mapped through
        // Track.ISO3_TO_LANGUAGE_MAP, and it stays as it is when the map has no entry.
        String code = language.split("[-_]")[0].trim().toLowerCase(Locale.ROOT);
        if (code.length() == 3) {
            String shortCode = Track.ISO3_TO_LANGUAGE_MAP.get(code);
            return shortCode != null ? shortCode : code;
        }
        return code;
    }
}
