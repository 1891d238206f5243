package com.jalbevo.lss.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class StringUtils {

    /**
     * @return the bitmap as PNG in Base64, without line breaks
     */
    public static String toString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * @return the text escaped for use between the quotes of a JSON string
     */
    public static String escape(String text) {
        String quoted = JSONObject.quote(text);
        // quote adds the surrounding quotes, which are cut off here. For example, a"b is quoted as
        // "a\"b" and returned as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }
}
