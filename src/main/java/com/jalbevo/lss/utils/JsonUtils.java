package com.jalbevo.lss.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answers: {"status", "infoMessage", "data"} for an HTTP 2xx answer and
 * {"message"} for an HTTP 4xx/5xx one.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * @return the parsed object, an empty one for null or unreadable text
     */
    public static JSONObject parseJson(String text) {
        // An empty object stands in for null, so callers can chain opt calls without a null check.
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * @return the value as text, null when the key is missing or null
     */
    public static String getValue(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null. optString alone would give ""
        // for one and the text "null" for the other.
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * @return the key's value in element index of the named array, null when there is none
     */
    public static String getArrayValue(JSONObject object, String array, int index, String key) {
        // A missing array, an index out of range or an element that is not an object all give
        // null.
        JSONArray values = object.optJSONArray(array);
        JSONObject element = values == null ? null : values.optJSONObject(index);
        return element == null ? null : getValue(element, key);
    }

    /**
     * A failed put is logged and the object is returned without the key, so calls can still be
     * chained.
     */
    public static JSONObject putValue(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            LoggerUtils.log(TAG, e);
        }
        return object;
    }

    public static boolean isSuccess(String text) {
        // Null or unreadable text parses to an empty object, whose status is "", so the answer is
        // false.
        return Constants.SUCCESS.equals(parseJson(text).optString(Constants.STATUS));
    }

    /**
     * @return the infoMessage of an HTTP 2xx answer, whether it was done or refused
     */
    public static String getSuccess(String text) {
        // "" when the answer has no infoMessage.
        return parseJson(text).optString(Constants.INFO_MESSAGE);
    }

    /**
     * @return the message of an HTTP 4xx/5xx answer, Constants.SERVER_ERROR when it has none
     */
    public static String getError(String text) {
        // optString gives "" when the key is missing, so a missing message and an empty one both
        // fall back.
        String message = parseJson(text).optString("message");
        return message.isEmpty() ? Constants.SERVER_ERROR : message;
    }

    /**
     * @return data.token of the authenticate answer
     */
    public static String getToken(String text) {
        // null when the answer has no data object.
        JSONObject data = parseJson(text).optJSONObject("data");
        return data == null ? null : getValue(data, "token");
    }
}
