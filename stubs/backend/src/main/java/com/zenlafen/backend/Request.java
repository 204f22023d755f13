// Stand-in for the app's REST backend (the real server can't be had):
// one decoded API request: the JSON from the `data` field, the uploaded files and the bearer token.
package com.zenlafen.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class Request {
    record Upload(String filename, String contentType, byte[] bytes) {}

    final JsonObject json;
    final Map<String, Upload> files;
    final String token;

    Request(JsonObject json, Map<String, Upload> files, String token) {
        this.json = json;
        this.files = files;
        this.token = token;
    }

    /** The value as sent (numbers as their text), "" when missing or not a plain value. */
    String raw(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    String str(String key) {
        return raw(key).trim();
    }

    /** A number sent as a number or a numeric string; NaN when missing or not numeric. */
    double num(String key) {
        return Store.toDouble(str(key));
    }

    int integer(String key, int fallback) {
        double d = num(key);
        return Double.isNaN(d) ? fallback : (int) d;
    }

    JsonObject object(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The named file part, or null when it is absent or empty. */
    Upload file(String name) {
        Upload u = files.get(name);
        return u == null || u.bytes().length == 0 ? null : u;
    }
}
