/*
 * Resolves model unit keys to JSON key paths and reads their values, converting each through an
 * optional ValueTransformation from the type read to the field's type.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Maps the fields of the model ("unit" keys such as "CommonInfoUnit.title") to where the backend
 * keeps them in a JSON object (a path of keys, e.g. {"images", "image"}), with an optional
 * transformation of the value read.
 */
public interface ResponseDataMapper {

    /** Fills the map from unit keys to JSON paths. */
    void initResponseMap(HashMap<String, String[]> map);

    /** The JSON path of the key, or null when this mapper doesn't map it. */
    String[] pathFor(String key);

    /**
     * The value of the field in the JSON object, converted to the type of the default (or by the
     * key's transformation); the default when the key isn't mapped or the JSON lacks it.
     */
    <T> T valueFor(ItvJSONParser<?> parser, JSONObject json, String key, T defaultValue);

    /**
     * Turns the value read from the JSON (of the type of inputDefault) into the field's value.
     */
    abstract class ValueTransformation<S, R> {

        /** A string that is present and not empty is true (e.g. a rent id means purchased). */
        public static final ValueTransformation<String, Boolean> STRING_BOOLEAN =
                new ValueTransformation<String, Boolean>("", false) {
                    // Both null and "" give false; any other string, such as "abc", gives true.
                    @Override
                    public Boolean transform(String input) {
                        return input != null && !input.isEmpty();
                    }
                };

        /**
         * The type of this value sets which JSON type is read before transform runs.
         */
        public final S inputDefault;
        public final R defaultValue;

        /**
         * Both defaults are fixed at construction and stay final afterwards; STRING_BOOLEAN pairs
         * "" with false.
         */
        public ValueTransformation(S inputDefault, R defaultValue) {
            this.inputDefault = inputDefault;
            this.defaultValue = defaultValue;
        }

        public abstract R transform(S input);
    }
}
