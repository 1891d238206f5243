package com.jalbevo.lss.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends log records to the server's logger, off the main thread. A failed post is not logged
 * again.
 */
public class LoggerUtils {

    public enum Type {
        INFO,
        ERROR
    }

    public static void log(String tag, Exception exception) {
        log(tag, Type.ERROR, Log.getStackTraceString(exception));
    }

    public static void log(String tag, String message, Exception exception) {
        log(tag, Type.ERROR, message + "\n" + Log.getStackTraceString(exception));
    }

    /**
     * Every record starts its own thread, so records can reach the server in a different order
     * than they were logged.
     */
    public static void log(String tag, Type type, String message) {
        Map<String, String> record = new HashMap<>();
        record.put("tag", tag);
        record.put("type", type.name());
        record.put("message", message);
        // JSONObject escapes the message, so stack traces with quotes or line breaks stay valid
        // JSON.
        String body = new JSONObject(record).toString();
        // The logger is on HttpUtils' whitelist, so no user is needed
        new Thread(() -> HttpUtils.postRequest(null, body, Constants.EndPoints.LOGGER_URL, false)).start();
    }
}
