/*
 * Converts a string into the most specific value it can parse: an integer, then a double, then a
 * case-insensitive boolean, then a non-empty JSON array, then a non-empty JSON object, and
 * otherwise the string itself. Null and empty input give null.
 */
package com.calletro.reactnative.utils;

import android.util.Log;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StringMapper {
    public static final StringMapper INSTANCE = new StringMapper();

    public final Object getRealTypeFromString(String value) {
        if (value != null) {
            if (!value.isEmpty()) {
                // The order of the checks matters. "42" returns Integer 42, while "99999999999"
                // overflows int, so toIntOrNull gives null and the value becomes a Double.
                Integer asInt = StringsKt.toIntOrNull(value);
                if (asInt != null) {
                    return asInt;
                }
                Double asDouble = StringsKt.toDoubleOrNull(value);
                if (asDouble != null) {
                    return asDouble;
                }
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    return Boolean.parseBoolean(value);
                }
                try {
                    JSONArray jsonArray = new JSONArray(value);
                    // Empty containers are not returned: "[]" fails this length check, then fails
                    // to parse as a JSONObject, and comes back as the string "[]".
                    if (jsonArray.length() > 0) {
                        return jsonArray;
                    }
                } catch (JSONException e) {
                    Log.i("ReactNativePluginBridge", "Value " + value + " is not a JSONArray");
                }
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    if (jsonObject.length() > 0) {
                        return jsonObject;
                    }
                } catch (JSONException e) {
                    Log.i("ReactNativePluginBridge", "Value " + value + " is not a JSONObject");
                }
                return value;
            }
        }
        return null;
    }
}
