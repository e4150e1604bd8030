/*
 * Derives a single display genre string from a movie JSON object. Four keys are checked in a fixed
 * order, and the first one present is used. Array sources ("genres" objects, "category" values)
 * are joined with ", ". Single-value sources ("genre", "genreList") are used as they are. If no
 * key matches, or the array is empty, the result is an empty string.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {
    private static final String TAG = "GenreFactory";
    private static final String GENRE_ARRAY_TAG = "genres";
    private static final String GENRE_NAME_TAG = "name";
    private static final String CONCAT_GENRES = "genre";
    private static final String RECT_TASK_GENRE_LIST_TAG = "genreList";
    private static final String SINGLE_GENRE_TAG = "genre";
    private static final String LIST_GENRES_TAG = "category";
    private static final String LIST_GENRE_ITEM_TAG = "value";

    public static GenreUnit newUnit(ItvJSONParser<?> parser, JSONObject movieObject) {
        GenreUnit genreImpl = new GenreImpl();
        List<String> genreArray = null;
        String singleGenre = "";
        // Priority: "genres", then "genre", then "category", then "genreList". A later key is
        // ignored whenever an earlier one exists.
        if (parser.has(movieObject, GENRE_ARRAY_TAG)) {
            try {
                ItvArray genresArray = parser.getItvArray(movieObject, GENRE_ARRAY_TAG, CONCAT_GENRES);
                int length = genresArray.length();
                // An empty array leaves genreArray null, so the result falls back to the empty
                // singleGenre.
                if (length != 0) {
                    genreArray = new ArrayList<String>(genresArray.length());
                    for (int i = 0; i < length; i++) {
                        JSONObject genre = genresArray.getJSONObject(i);
                        // Each element must be an object with a "name", otherwise JSONException
                        // ends the loop.
                        genreArray.add(genre.getString(GENRE_NAME_TAG));
                    }
                }
            } catch (JSONException e) {
                // If the failure happens mid-loop, the names gathered so far are still joined. If
                // it happens before the list exists, the genre is empty.
                ItvLog.w(TAG, "unable to parse " + movieObject.toString() + " error " + e.toString());
            }
        } else if (parser.has(movieObject, CONCAT_GENRES)) {
            singleGenre = parser.getString(movieObject, CONCAT_GENRES);
        } else if (parser.has(movieObject, LIST_GENRES_TAG)) {
            // Arrays.asList gives a fixed-size list, which concatGenres only reads.
            genreArray = Arrays.asList(ItvArray.toStringArray(parser.getJSONArray(movieObject, LIST_GENRES_TAG, LIST_GENRE_ITEM_TAG)));
        } else if (parser.has(movieObject, RECT_TASK_GENRE_LIST_TAG)) {
            // Read straight from the JSON with optString rather than through the parser.
            singleGenre = movieObject.optString(RECT_TASK_GENRE_LIST_TAG);
        }
        genreImpl.setGenre(genreArray != null ? concatGenres(genreArray) : singleGenre);
        return genreImpl;
    }

    /**
     * Example: ["Drama", "Comedy"] gives "Drama, Comedy". An empty list gives "".
     */
    private static String concatGenres(List<String> genreArray) {
        String mGenre;
        StringBuilder genreIt = new StringBuilder("");
        for (String genre : genreArray) {
            genreIt.append(genre);
            genreIt.append(", ");
        }
        // strip the trailing separator, if any
        if (genreIt.length() >= 2) {
            genreIt.delete(genreIt.length() - 2, genreIt.length());
        }
        mGenre = genreIt.toString();
        return mGenre;
    }
}
