package com.zenrolio.rope.utils;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns the value under key as text; a missing key or a JSON null gives "" (never "null").
     * Numbers and booleans come back in their text form.
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }
}
