/*
 * Builds model objects from JSON by reflection and gives them key-path readers for nested JSON.
 * Each parser is bound to one model class and calls that class's public constructor taking
 * (ItvJSONParser, JSONObject), passing itself along with the JSON. Parsers are pooled per class in
 * one shared static bin: the static parse helpers take a parser, build the model, then recycle it.
 * The readers take a key path in which every key but the last names a nested object and the last
 * names the value. A missing key gives a type-specific default rather than an exception.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.JSONParser;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvJSONParser<T> implements JSONParser {

    private static final String TAG = ItvJSONParser.class.getSimpleName();

    /**
     * Shared pool of idle parsers for every model class and every thread; its synchronized methods
     * guard it.
     */
    private static final ParserBin bin = new ParserBin();
    /**
     * Model class this parser builds; recycle also uses it as the key when it files the parser
     * back into the pool.
     */
    private final Class<?> _class;
    private Constructor<?> constructor;
    @SuppressWarnings("unchecked")
    private ItvJSONParser(Class<T> clazz) throws NoSuchMethodException {
        this._class = clazz;
        // Looked up once per parser, so a model class with no public (ItvJSONParser, JSONObject)
        // constructor fails here with NoSuchMethodException rather than at parse time.
        this.constructor = _class.getConstructor(ItvJSONParser.class, JSONObject.class);
    }

    public ItvObject toItvObject(JSONObject jo) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // Throws ClassCastException when the model class does not extend ItvObject.
        return (ItvObject) this.toModel(jo);
    }

    public T toModel(JSONObject jo) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Exceptions thrown inside the model constructor arrive wrapped in
        // InvocationTargetException.
        return (T) constructor.newInstance(this, jo);
    }

    @Override
    public String getString(JSONObject jo, String... args) {
        // For example, getString(jo, "a", "b") returns the string at jo.a.b. An absent key, or a
        // step that is not an object, gives "". args must hold at least one key: with none, the
        // last-key read indexes -1 and throws outside the catch.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo != null && jo.has(args[i])) {
                    jo = jo.optJSONObject(args[i]);
                } else {
                    return "";
                }
            }
            if (jo != null && jo.has(args[args.length - 1]))
                return jo.getString(args[args.length - 1]);
        } catch (JSONException e) {
            ItvLog.w(TAG, "getString()", e);
        }
        return "";
    }

    @Override
    public String optString(JSONObject jo, String... args) {
        // Walks the path exactly as getString does and differs only in returning null rather than
        // "" and logging at debug level.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo != null && jo.has(args[i])) {
                    jo = jo.optJSONObject(args[i]);
                } else {
                    return null;
                }
            }
            if (jo != null && jo.has(args[args.length - 1]))
                return jo.getString(args[args.length - 1]);
        } catch (JSONException e) {
            ItvLog.d(TAG, "optString()", e);
        }
        return null;
    }

    @Override
    public int getInt(JSONObject jo, String... args) {
        // Unlike getString, steps go through getJSONObject, so a step holding a non-object throws
        // JSONException and ends in the -1 default. jo itself must not be null, and a stored -1
        // cannot be told apart from a missing value.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo.has(args[i])) {
                    jo = jo.getJSONObject(args[i]);
                } else {
                    return -1;
                }
            }
            if (jo.has(args[args.length - 1]))
                return jo.getInt(args[args.length - 1]);

        } catch (JSONException e) {
            ItvLog.d(TAG, "getInt()", e);
        }
        return -1;
    }

    @Override
    public long getLong(JSONObject jo, String... args) {
        // Uses the same walk and the same -1 default as getInt.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo.has(args[i])) {
                    jo = jo.getJSONObject(args[i]);
                } else {
                    return -1;
                }
            }
            if (jo.has(args[args.length - 1]))
                return jo.getLong(args[args.length - 1]);

        } catch (JSONException e) {
            ItvLog.d(TAG, "getLong()", e);
        }
        return -1;
    }

    @Override
    public boolean getBoolean(JSONObject jo, String... args) {
        // A missing value reads as false.
        return getBoolean(jo, false, args);
    }

    @Override
    public boolean getBoolean(JSONObject jo, boolean _default, String... args) {
        // _default is returned for a missing key, a non-object step, or a value that getBoolean
        // cannot convert.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo.has(args[i])) {
                    jo = jo.getJSONObject(args[i]);
                } else {
                    return _default;
                }
            }
            if (jo.has(args[args.length - 1]))
                return jo.getBoolean(args[args.length - 1]);

        } catch (JSONException e) {
            ItvLog.d(TAG, "getBoolean()", e);
        }
        return _default;
    }

    @Override
    public Double getDouble(JSONObject jo, String... args) {
        // 0.0 stands for a missing value as well as a stored zero, and the result is returned
        // boxed.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                if (jo.has(args[i])) {
                    jo = jo.getJSONObject(args[i]);
                } else {
                    return 0.0D;
                }
            }
            if (jo.has(args[args.length - 1]))
                return jo.getDouble(args[args.length - 1]);

        } catch (JSONException e) {
            ItvLog.d(TAG, "getDouble()", e);
        }
        return 0.0D;
    }

    @Override
    public void putString(JSONObject jo, String key, String value) {
        try {
            // putOpt leaves jo unchanged when key or value is null, so a null value never removes
            // or overwrites an existing entry.
            jo.putOpt(key, value);
        } catch (JSONException e) {
            ItvLog.e(TAG, "putString()", e);
        }
    }

    @Override
    public ItvArray getItvArray(JSONObject jo, String... args) {
        String currentArg = "";
        // Steps use optJSONObject, so a missing or non-object step yields an empty ItvArray.
        // currentArg tracks the key being read so the catch can fall back to that key's string
        // value in the current object.
        try {
            for (int i = 0; i < args.length - 1; i++) {
                currentArg = args[i];
                jo = jo.optJSONObject(args[i]);
                if (jo == null)
                    return new ItvArray();
            }
            currentArg = args[args.length - 1];
            if (jo.optJSONArray(currentArg) != null)
                return new ItvArray(jo.getJSONArray(currentArg));
        } catch (JSONException e) {
            ItvLog.d(TAG, "getItvArray", e);
            return new ItvArray(jo.optString(currentArg));
        }
        return new ItvArray();
    }

    @Override
    public JSONArray getJSONArray(JSONObject jo, String... args) {
        JSONArray ja = null;
        String currentArg = "";
        // Each intermediate step accepts either an object or a non-empty array, and for an array
        // its first element is used. For example, path "items","x" on {"items":[{"x":[1]}]}
        // returns [1].
        try {
            for (int i = 0; i < args.length - 1; i++) {
                currentArg = args[i];
                JSONObject next = jo.optJSONObject(args[i]);
                if (next == null && (ja = jo.optJSONArray(args[i])) != null && ja.length() > 0)
                    next = ja.optJSONObject(0);
                jo = next;
                if (jo == null)
                    return new JSONArray();
            }
            currentArg = args[args.length - 1];
            if ((ja = jo.optJSONArray(currentArg)) != null)
                return ja;
            // A missing final key gives an empty array rather than null.
            if (!jo.has(currentArg))
                return new JSONArray();
            // A single object under the final key is wrapped in a one-element array.
            return new JSONArray().put(jo.getJSONObject(currentArg));
        } catch (JSONException e) {
            // A string or number under the final key makes getJSONObject throw, and its string
            // form is wrapped instead, so {"k":"x"} read with "k" gives ["x"].
            return new JSONArray().put(jo.optString(currentArg));
        }
    }

    @Override
    public JSONObject getJSONObject(JSONObject jo, String... args) {
        JSONObject jo2 = null;
        JSONArray ja = null;
        // Descends the same way as getJSONArray but uses only opt methods, so nothing needs
        // catching. A missing or non-object value at any step gives a new empty JSONObject.
        for (int i = 0; i < args.length - 1; i++) {
            jo2 = jo.optJSONObject(args[i]);
            if (jo2 == null && (ja = jo.optJSONArray(args[i])) != null && ja.length() > 0)
                jo2 = ja.optJSONObject(0);
            if (jo2 == null)
                return new JSONObject();
            jo = jo2;
        }
        if ((jo2 = jo.optJSONObject(args[args.length - 1])) != null)
            return jo2;
        return new JSONObject();
    }

    @Override
    public boolean has(JSONObject jo, String... args) {
        try {
            // True only when every intermediate key holds an object; a step holding another type
            // throws inside getJSONObject and yields false.
            for (int i = 0; i < args.length - 1; i++) {
                if (jo.has(args[i])) {
                    jo = jo.getJSONObject(args[i]);
                } else {
                    return false;
                }
            }
            return jo.has(args[args.length - 1]);

        } catch (JSONException e) {
            ItvLog.d(TAG, "has()", e);
        }
        return false;
    }

    void recycle() {
        // Returns this parser to the pool for its model class. The caller must stop using it,
        // because the next take for that class may hand it out.
        bin.recycle(this);
    }

    public static <U> ItvJSONParser<U> getInstance(Class<U> clazz) throws NoSuchMethodException {
        return bin.take(clazz);
    }

    public static <T> List<T> parseFromArray(JSONArray itemsListJSON, Class<T> clazz) throws JSONException,
            InvocationTargetException, NoSuchMethodException, IllegalAccessException, InstantiationException {
        List<T> itemsList = new ArrayList<>();
        // One parser serves the whole array. If any element is not a JSON object, getJSONObject
        // throws before recycle runs and the parser does not return to the pool.
        ItvJSONParser<T> parser = getInstance(clazz);
        for (int i = 0; i < itemsListJSON.length(); i++) {
            itemsList.add(parser.toModel(itemsListJSON.getJSONObject(i)));
        }
        parser.recycle();
        return itemsList;
    }

    public static <U> U parse(Class<U> c, JSONObject jo) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        ItvJSONParser<U> parser = bin.take(c);
        U item = parser.toModel(jo);
        parser.recycle();
        return item;
    }

    public static <U> U parse(JSONObject jo) throws NoSuchMethodException, InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        return parse(jo, true);
    }

    public static <U> U parse(JSONObject jo, boolean browseClass) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The "contentType" field selects the ItvObjectType, and browseClass chooses that type's
        // browse class over its default class. The cast to Class<U> is unchecked, so a mismatched
        // U surfaces as ClassCastException at the caller.
        ItvObjectType type = ItvObjectType.valueOfOpt(jo.optString("contentType"));
        return parse((Class<U>) ((browseClass) ? type.browseClass : type.getDefaultClass()), jo);
    }

    public static ItvJSONParser<?> newParser(Class<?> c) throws NoSuchMethodException {
        // Always builds a fresh parser without taking one from the pool.
        return new ItvJSONParser<>(c);
    }

    /**
     * Maps each model class to its idle parsers. Nothing bounds a list's size, so it holds every
     * parser that was recycled and not yet taken again.
     */
    private static class ParserBin extends HashMap<Class<?>, ArrayList<ItvJSONParser<?>>> {
        private synchronized <U> ItvJSONParser<U> take(Class<U> c) throws NoSuchMethodException {
            ArrayList<ItvJSONParser<?>> bin = super.get(c);
            // Reuses the oldest idle parser at index 0. An empty or absent list means a new parser
            // is built, which can throw NoSuchMethodException.
            if (bin != null && bin.size() > 0) {
                @SuppressWarnings("unchecked")
                ItvJSONParser<U> p = (ItvJSONParser<U>) bin.remove(0);
                return p;
            }
            return new ItvJSONParser<>(c);
        }

        private synchronized <U> void recycle(ItvJSONParser<U> p) {
            // A class gets its list on its first recycle.
            ArrayList<ItvJSONParser<?>> bin = (ArrayList<ItvJSONParser<?>>) super.get(p._class);
            if (bin == null) {
                bin = new ArrayList<>();
                super.put(p._class, bin);
            }
            bin.add(p);
        }
    }

}
