/*
 * Reads values out of org.json objects and arrays and parses JSON text, turning a missing
 * container or key into a fixed fallback instead of an exception. Each getter first checks for a
 * null container, and most also check that the key is present. Absent values become -1, 0, false,
 * null or an empty container, depending on the method. A few keys have special fallbacks. For
 * example, "passengers" may be read from "passenger", and some boolean flags default to true.
 * Parse and conversion errors are printed and then swallowed, so callers must check the returned
 * value rather than catch anything.
 */
package com.lanlevio.socialmedia.videodownloader.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json {

    public static final List<String> errors = new ArrayList<String>();

    /**
     * Returns false for a null array; otherwise optBoolean yields false for an index out of range
     * or a value that is not a boolean.
     */
    public static boolean getBoolean_FromJsonArray(JSONArray data, int key) {
        boolean obj = false;
        if (data != null) {
            obj = data.optBoolean(key);
        }
        return obj;
    }

    public static String getString_FromJsonArray(JSONArray data, int key) {
        String strData = null;
        if (data != null) {
            strData = data.optString(key);
        }
        return strData;
    }

    /**
     * The -1 fallback only applies to a null array; an index out of range or a value that cannot
     * be converted gives optInt's default of 0.
     */
    public static int getInteger_FromJsonArray(JSONArray data, int key) {
        int strData = -1;
        if (data != null) {
            strData = data.optInt(key);
        }
        return strData;
    }

    public static JSONObject getJsonObject_FromJsonArray(JSONArray data,
                                                         int key) {
        JSONObject strData = null;
        if (data != null) {
            strData = data.optJSONObject(key);
        }
        return strData;
    }

    /**
     * A missing key and a null object both give 0, the same result as a stored 0.
     */
    public static double getDouble_FromJsonObject(JSONObject data, String key) {
        double storeData = 0;
        if (data != null && data.has(key)) {
            storeData = data.optDouble(key);
        } else {
            storeData = 0;
        }
        return storeData;
    }

    /**
     * Returns null when the key is absent or holds JSON null; any other value, such as a number,
     * comes back as its string form.
     */
    public static String getString_FromJsonObject(JSONObject data, String key) {
        String storeData = null;
        if (data != null && data.has(key) && !data.isNull(key)) {
            storeData = data.optString(key);
        } else {
            storeData = null;
        }
        return storeData;
    }

    /**
     * When the key is absent, "boarded", "AllowBooking" and "checkedIn" (compared ignoring case)
     * default to true, and every other key defaults to false.
     */
    public static Boolean getBoolean_FromJsonObject(JSONObject data,
                                                    String key) {
        boolean storeData = false;
        if (data != null) {
            if (data.has(key)) {
                storeData = data.optBoolean(key);
            } else {
                if (key.equalsIgnoreCase("boarded")) {
                    storeData = true;
                } else if (key.equalsIgnoreCase("AllowBooking")) {
                    storeData = true;
                } else if (key.equalsIgnoreCase("checkedIn")) {
                    storeData = true;
                } else {
                    storeData = false;
                }

            }
        } else {
            storeData = false;
        }

        return storeData;
    }

    /**
     * A null input gives null. If parsing fails, or the text is valid JSON but not an object (e.g.
     * "[1]"), the failing cast or parse happens before the reassignment, so the empty JSONObject
     * from the previous line is returned.
     */
    public static JSONObject getJSONObject_FromString(String data) {
        JSONObject jsonObject = null;
        if (data != null) {
            try {
                jsonObject = new JSONObject();
                jsonObject = (JSONObject) new JSONTokener(data).nextValue();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Same rules as getJSONObject_FromString: null for null input, and an empty JSONArray when the
     * text is not an array or cannot be parsed.
     */
    public static JSONArray getJSONArray_FromString(String data) {
        JSONArray jsonArray = null;
        if (data != null) {
            try {
                jsonArray = new JSONArray();
                jsonArray = (JSONArray) new JSONTokener(data).nextValue();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Gives an empty JSONObject when the key is absent, but null when the key holds something that
     * is not an object, or when data is null.
     */
    public static JSONObject getJsonObject_FromJsonObject(JSONObject data,
                                                          String key) {
        JSONObject storeData = null;
        if (data != null) {
            storeData = new JSONObject();
            if (data.has(key)) {
                storeData = data.optJSONObject(key);
            }
        } else {
            storeData = null;
        }

        return storeData;
    }

    /**
     * Returns the integer as a String, or null when the key is absent. A value that cannot be
     * converted gives "0", so "12" becomes "12" and "abc" becomes "0".
     */
    public static String getInt_FromJsonObject(JSONObject data, String key) {
        String storeData = null;
        if (data != null && data.has(key)) {
            storeData = String.valueOf(data.optInt(key));
        } else {
            storeData = null;
        }
        return storeData;
    }

    /**
     * Gives -1 when the key is missing, but 0 when the key holds something that is not numeric.
     */
    public static int getInteger_FromJsonObject(JSONObject data, String key) {
        int strData = -1;
        if (data != null && data.has(key)) {
            strData = data.optInt(key);
        }
        return strData;
    }

    /**
     * For an absent key the result is an empty JSONArray. The exception is "passengers" (ignoring
     * case), which falls back to the "passenger" key and yields null if that is not an array.
     */
    public static JSONArray getJsonArray_FromJsonObject(JSONObject data,
                                                        String key) {
        JSONArray storeData = null;
        if (data != null) {
            storeData = new JSONArray();
            if (data.has(key)) {
                storeData = data.optJSONArray(key);
            } else {
                if (key.equalsIgnoreCase("passengers")) {
                    storeData = data.optJSONArray("passenger");
                }
            }
        } else {
            storeData = null;
        }
        return storeData;
    }

    public static JSONArray getJsonArray_FromJsonArray(JSONArray data, int key) {
        JSONArray storeData = null;
        if (data != null) {
            storeData = data.optJSONArray(key);
        } else {
            storeData = null;
        }
        return storeData;
    }

    /**
     * Unlike getJsonArray_FromJsonObject, the "passenger" fallback applies for any absent key, and
     * an empty array is kept when neither key exists.
     */
    public static JSONArray getJsonArray_FromJsonObjectForPassengers(
            JSONObject data, String key) {
        JSONArray storeData = null;
        if (data != null) {
            storeData = new JSONArray();
            if (data.has(key)) {
                storeData = data.optJSONArray(key);
            } else {
                if (data.has("passenger")) {
                    storeData = data.optJSONArray("passenger");
                }
            }
        } else {
            storeData = null;
        }
        return storeData;
    }

    /**
     * Copies a nested object's entries as strings. If the key holds a non-object, the exception
     * leaves the map empty; if a later read fails, the entries already copied stay in the map.
     */
    public static HashMap<String, String> getJsonMap_FromJsonObject(
            JSONObject data, String key) {
        HashMap<String, String> storeData = null;
        if (data != null) {
            storeData = new HashMap<String, String>();
            if (data.has(key)) {
                try {
                    JSONObject jsonObject = data.getJSONObject(key);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        storeData.put(k, jsonObject.getString(k));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return storeData;
    }

    /**
     * jsonArray must not be null. Each element is added through toString, so a nested object
     * becomes its JSON text, and an element that throws is skipped.
     */
    public static List<String> parseStringList__FromJsonArray(
            JSONArray jsonArray) {

        List<String> stringListStored = new ArrayList<String>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringListStored.add(jsonArray.get(i).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return stringListStored;
    }

    /**
     * -1 marks both a missing key and a null object.
     */
    public static long getLong_FromJsonObject(JSONObject jsonObject, String key) {
        long storeData = -1;
        if (jsonObject != null && jsonObject.has(key)) {
            storeData = jsonObject.optLong(key);
        } else {
            storeData = -1;
        }
        return storeData;
    }

}
