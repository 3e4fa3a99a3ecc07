/*
 * Turns React Native bridge maps and arrays into Gson JSON trees, then into Java objects through
 * the shared Gson instance from SerializationUtils. mapToJson and arrayToJson recurse into each
 * other for nested values, and deserializeMap and deserializeArray pass the finished tree to Gson.
 * fromRN chooses among these paths by the target class and the runtime type of its argument.
 */
package com.calletro.reactnative.utils.obj2rn;

import com.calletro.util.serialization.SerializationUtils;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public final class ReactNativeDeserializer {
    public static final ReactNativeDeserializer INSTANCE = new ReactNativeDeserializer();

    /**
     * Walks each key once and copies its value according to its bridge type, so the JSON tree
     * mirrors the map's nesting; null input yields null rather than an empty object.
     */
    public static final JsonObject mapToJson(ReadableMap rnMap) {
        if (rnMap == null) {
            return null;
        }
        JsonObject jsonObject = new JsonObject();
        ReadableMapKeySetIterator keySetIterator = rnMap.keySetIterator();
        // Checked before each nextKey, so the loop body always has a key to read.
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            ReadableType type = rnMap.getType(key);
            switch (type) {
                case Null:
                    jsonObject.add(key, JsonNull.INSTANCE);
                    break;
                case Boolean:
                    jsonObject.addProperty(key, Boolean.valueOf(rnMap.getBoolean(key)));
                    break;
                case Number:
                    // Every number is read as a double, so an integer 3 from JavaScript is stored
                    // as 3.0 in the tree.
                    jsonObject.addProperty(key, Double.valueOf(rnMap.getDouble(key)));
                    break;
                case String:
                    jsonObject.addProperty(key, rnMap.getString(key));
                    break;
                case Map:
                    jsonObject.add(key, mapToJson(rnMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.add(key, arrayToJson(rnMap.getArray(key)));
                    break;
                // Types outside the listed cases are skipped, so the key is left out of the
                // result.
                default:
                    break;
            }
        }
        return jsonObject;
    }

    /**
     * Follows the same rules as mapToJson, element by element.
     */
    public static final JsonArray arrayToJson(ReadableArray rnArray) {
        if (rnArray == null) {
            return null;
        }
        JsonArray jsonArray = new JsonArray();
        int size = rnArray.size();
        // Elements are appended in index order, and a skipped type shifts every later element down
        // by one position.
        for (int i = 0; i < size; i++) {
            ReadableType type = rnArray.getType(i);
            switch (type) {
                case Null:
                    jsonArray.add(JsonNull.INSTANCE);
                    break;
                case Boolean:
                    jsonArray.add(Boolean.valueOf(rnArray.getBoolean(i)));
                    break;
                case Number:
                    jsonArray.add(Double.valueOf(rnArray.getDouble(i)));
                    break;
                case String:
                    jsonArray.add(rnArray.getString(i));
                    break;
                case Map:
                    jsonArray.add(mapToJson(rnArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.add(arrayToJson(rnArray.getArray(i)));
                    break;
                default:
                    break;
            }
        }
        return jsonArray;
    }

    /**
     * The whole JSON tree is built before Gson binds it to cls, so the input is copied once before
     * binding.
     */
    public static final <T> T deserializeArray(ReadableArray obj, Class<T> cls) {
        return SerializationUtils.getGson().fromJson(arrayToJson(obj), cls);
    }

    public static final <T> T deserializeMap(ReadableMap obj, Class<T> cls) {
        return SerializationUtils.getGson().fromJson(mapToJson(obj), cls);
    }

    public static final <T> T fromRN(Object obj, Class<T> cls) {
        if (obj == null) {
            return null;
        }
        // Primitive-like values are passed through unchanged
        if (cls == String.class) {
            return (T) obj;
        }
        if (cls == Integer.class) {
            return (T) obj;
        }
        // These checks compare against primitive class objects such as long.class. A boxed
        // Long.class target therefore does not match here and falls through to the container
        // checks below.
        if (cls == Long.TYPE) {
            return (T) obj;
        }
        if (cls == Double.TYPE) {
            return (T) obj;
        }
        if (cls == Float.TYPE) {
            return (T) obj;
        }
        if (cls == Boolean.TYPE) {
            return (T) obj;
        }
        // Container input is dispatched on the object's runtime type, not on cls, so a ReadableMap
        // is bound to cls whatever class cls is.
        if (obj instanceof ReadableArray) {
            return deserializeArray((ReadableArray) obj, cls);
        }
        if (obj instanceof ReadableMap) {
            return deserializeMap((ReadableMap) obj, cls);
        }
        // Any other object ends here, for example a Double requested as Long.class.
        throw new IllegalArgumentException("Unsupported type " + obj.getClass().getName());
    }
}
