/*
 * Helpers for audio and subtitle tracks. They rename and order found audio tracks from a
 * per-language configuration, pick a track index by preferred language and country, and list
 * subtitle languages. They also save and read the user's show-text state in the default shared
 * preferences. Language codes are compared by the part before the first dash, and three-letter
 * codes are turned into two-letter ones through the Track lookup map when it has an entry.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.accessibility.CaptioningManager;

import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class TrackUtils {
    public static final String TAG = "TrackUtils";
    private static final String SHOW_TEXT = "track_utils.show_text";

    public static int renameAndSortAudioTracks(int selectedIndex, Map<String, Track> configuredTracks, Track[] found) {
        // Renaming must run first, since it sets the priorities that the sort orders by.
        renameTracksIfRequired(configuredTracks, found);
        return sortTracksAndGetCurrentSelection(selectedIndex, found);
    }

    private static void renameTracksIfRequired(Map<String, Track> configuredTracks, Track[] found) {
        // Keys of configuredTracks are language codes before the first dash, so a track coded
        // "en-US" matches the key "en"; tracks with no entry get priority -1.
        for (Track track : found) {
            final String isoLangCode = safeSplitDash(track.getLangCode());
            if (configuredTracks.containsKey(isoLangCode)) {
                final Track configured = configuredTracks.get(isoLangCode);
                track.setName(configured.getName());
                track.setPriority(configured.getPriority());
            } else {
                track.setPriority((byte) -1);
            }
        }
    }

    private static int sortTracksAndGetCurrentSelection(int selectedIndex, Track[] found) {
        // Keeps the selected track object before sorting so its new position can be found
        // afterward; a negative index means no selection and is returned unchanged.
        Track selectedTrack = selectedIndex >= 0 ? found[selectedIndex] : null;
        // Sorts highest priority first. Priorities are bytes, so the subtraction cannot overflow,
        // and the object sort is stable, so equal-priority tracks keep their found order. Example:
        // priorities 2, -1, 5 sort to 5, 2, -1, and a selection at index 0 (priority 2) becomes
        // index 1.
        Arrays.sort(found, (o1, o2) -> o2.getPriority() - o1.getPriority());
        return selectedTrack != null ? Arrays.asList(found).indexOf(selectedTrack) : selectedIndex;
    }

    public static String getSelectedTrackLanguage(Track[] tracks, int currentTrackIndex) {
        String selectedTrackLanguage = "";
        // An empty array gives an empty string; an index outside the array falls back to the first
        // track's language.
        if (tracks.length > 0) {
            if (currentTrackIndex > -1 && currentTrackIndex < tracks.length) {
                selectedTrackLanguage = tracks[currentTrackIndex].getLanguageName();
            } else {
                selectedTrackLanguage = tracks[0].getLanguageName();
            }
        }
        return selectedTrackLanguage;
    }

    public static JSONArray getSubtitleList(Track[] tracks) {
        JSONArray subtitleTracks = new JSONArray();
        for (Track track : tracks) {
            // Tracks marked off are left out of the list.
            if (!track.isOff()) {
                subtitleTracks.put(track.getLanguageName());
            }
        }
        return subtitleTracks;
    }

    public static int getPreferredTrackIndex(String[] trackLangArray, String preferredLang) {
        return getPreferredTrackIndex(trackLangArray, preferredLang, null);
    }

    public static int getPreferredTrackIndex(String[] trackLangArray, String preferredLang, String prefCountryCode) {
        int subtitleIndex = -1;
        // -1 means no match; a null preferred language matches nothing.
        if (preferredLang == null) {
            return subtitleIndex;
        }

        preferredLang = getTwoLetterLanguageCode(preferredLang);
        
        for (int i = 0; i < trackLangArray.length; i++) {            
            String lang = getTwoLetterLanguageCode(trackLangArray[i]);            
            // Without a country code, the first language match wins. With one, the part after the
            // last dash is compared: an exact country match wins at once, otherwise the latest
            // language match is kept. Example: ["en-US", "en-GB", "fr"] with "en" and "GB" gives
            // 1; with "AU" it also gives 1, the last English track; with no country it gives 0.
            if(lang.equalsIgnoreCase(preferredLang)) {
                if (TextUtils.isEmpty(prefCountryCode)) {
                    subtitleIndex = i;
                    break;
                } else {
                    String[] split = trackLangArray[i].split("-");
                    String country = split[split.length - 1];
                    if (country.equalsIgnoreCase(prefCountryCode)) {
                        subtitleIndex = i;
                        break;
                    } else {
                        subtitleIndex = i;
                    }
                }
            }
        }
        return subtitleIndex;
    }

    public static ShowText saveShowText(Track track, Context context) {
        // An off track gives OFF, a CC track gives ccON and any other gives ON; the value is
        // stored under SHOW_TEXT as the enum name so getSavedShowText can read it back with
        // valueOf.
        ShowText state = ShowText.OFF;
        if (track.isOff()) {
            state = ShowText.OFF;
        } else {
            if (track.isCC()) {
                state = ShowText.ccON;
            } else {
                state = ShowText.ON;
            }
        }

        getPreferences(context).edit().putString(SHOW_TEXT, state.name()).apply();
        return state;
    }

    public static ShowText getSavedShowText(Context context) {
        try {
            // The default comes from a string resource. valueOf is case-sensitive, so a stored or
            // default value that is not exactly an enum name falls into the catch and yields OFF.
            String showTextStatus = getPreferences(context).getString(SHOW_TEXT, context.getResources().getString(R.string.SHOW_TEXT));
            return ShowText.valueOf(showTextStatus);
        } catch (Exception ex) {
            ItvLog.w(TAG, "Can't parse TrackSaveState!", ex);
        }
        return ShowText.OFF;
    }

    public static boolean isSystemCCEnabled(Context context) {
        boolean ccEnabled = false;
        // Before KitKat this always reports false, without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager =
                    (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            ccEnabled = captioningManager.isEnabled();
        }
        return ccEnabled;
    }

    public static boolean isCc(String name) {
        // Case-insensitive substring test, so any name containing "cc" counts; null gives false.
        return name != null && name.toLowerCase(Locale.ROOT).contains("cc");
    }

    public enum ShowText {
        ccON,
        ON,
        OFF
    }

    private static String getTwoLetterLanguageCode(String language) {
        String lang = safeSplitDash(language);
        // Only three-letter codes are looked up; a code the map lacks is returned as it is.
        if (lang.length() == 3) {
            String shortLang = Track.ISO3_TO_LANGUAGE_MAP.get(lang);
            return shortLang != null ? shortLang : lang;
        }
        return lang;
    }

    public static String safeSplitDash(String lang) {
        String[] split = lang.split("-");
        // A lone "-" splits to an empty array, hence the empty-string fallback; an empty input
        // also gives an empty string.
        return split.length > 0 ? split[0] : "";
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
