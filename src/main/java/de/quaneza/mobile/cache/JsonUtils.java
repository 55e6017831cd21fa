/*
 * Static JSON helpers sharing one Gson from GsonProvider, so parsing and writing follow the same
 * settings.
 */
package de.quaneza.mobile.cache;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.quaneza.mobile.data.util.GsonProvider;

import java.util.Arrays;
import java.util.List;

public class JsonUtils {

    private static Gson gson = GsonProvider.INSTANCE.createGson();

    public static <T> T fromJson(String json, Class<T> model) throws JsonSyntaxException {
        return gson.fromJson(json, model);
    }

    /**
     * Parses into an array type and wraps it, giving a fixed-size list on which add and remove
     * throw.
     */
    public static <T> List<T> fromJsonList(String json, Class<T[]> model) throws JsonSyntaxException {
        return Arrays.asList(fromJson(json, model));
    }

    public static <T> String toJson(T object) {
        return gson.toJson(object);
    }
}
