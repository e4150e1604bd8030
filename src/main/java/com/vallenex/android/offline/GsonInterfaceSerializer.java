/*
 * Lets Gson handle fields declared with an interface type. On write, each value goes through the
 * context with its runtime class, so its concrete fields are written. On read, the context is
 * asked for the one implementation class fixed at creation. The JSON carries no type tag, so every
 * stored value reads back as that implementation.
 */
package com.vallenex.android.offline;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Lets Gson store fields typed by an interface: a value is written as its own class and read
 * back as the given implementation.
 */
public class GsonInterfaceSerializer<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private final Class<? extends T> implementation;

    private GsonInterfaceSerializer(Class<? extends T> implementation) {
        this.implementation = implementation;
    }

    public static <T> GsonInterfaceSerializer<T> interfaceSerializer(Class<? extends T> implementation) {
        return new GsonInterfaceSerializer<>(implementation);
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // Passing src.getClass() instead of typeOfSrc, which is the interface, keeps Gson from
        // picking this same serializer again for the value.
        return context.serialize(src, src.getClass());
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return context.deserialize(json, implementation);
    }
}
