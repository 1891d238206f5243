/*
 * Sends the app's HTTP calls to the API and packs each outcome into a small string map.
 * getRequest, deleteRequest and postRequest first probe connectivity with a short socket connect,
 * then open an HttpURLConnection and add the bearer token and the source-system and channel
 * headers. They return a map whose status is success or error and whose result is the raw body,
 * and handleResponse reads such a map and calls one of two callbacks. authenticate posts the
 * stored credentials and hands the token from the response to SessionUtils. Every call blocks, so
 * it belongs off the Android main thread.
 */
package com.jalbevo.lss.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalbevo.lss.db.User;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * postRequest sends no Authorization header to the endpoints listed here. Matching is exact
     * string equality on the full URL, so a URL with an extra suffix or a different base is not
     * matched.
     */
    private static final Set<String> WHITELIST_WEBSERVICES = new HashSet<String>() {{
        add(Constants.EndPoints.AUTH_URL);
        add(Constants.EndPoints.LOGGER_URL);
    }};

    /**
     * Reads the whole body line by line. readLine drops the line breaks, so a body "a\nb" comes
     * back as "ab". Closing the reader also closes the stream passed in.
     */
    public static String getResultsFromStream(InputStream stream) throws IOException {
        if (stream == null) {/*an error status with no body*/
            return "";
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Logs in by sending the stored user's name and password as a form-encoded POST to AUTH_URL.
     * Nothing is returned. A status below 400 saves the token from the body, any other status
     * shows a toast with the body's error or SERVER_ERROR, and an IOException is only logged.
     * Unlike the other calls, it makes no connectivity probe first and sends no bearer token.
     */
    public static void authenticate(Context context) {
        User user = SessionUtils.getUser(context);
        Map<String, String> postData = new HashMap<String, String>() {
            {
                put("username", user.getUserName());
                put("password", user.getPassword());
            }
        };

        try {
            Uri.Builder builder = new Uri.Builder();
            // Pairs with a null key or value are left out of the form, and each entry is removed
            // from the map once it is read. For example, user u1 with password "p w" encodes to
            // username=u1&password=p%20w, in whatever order the HashMap iterates.
            Iterator<Map.Entry<String, String>> it = postData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                if (pair.getKey() != null && pair.getValue() != null) {
                    builder.appendQueryParameter(pair.getKey(), pair.getValue());
                }
                it.remove();
            }
            String query = builder.build().getEncodedQuery();

            Log.d(TAG, "before url formation ");

            URL url = new URL(Constants.EndPoints.AUTH_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestProperty(Constants.USER_AGENT, "");
            conn.setRequestProperty(Constants.CONTENT_TYPE, "application/x-www-form-urlencoded");
            conn.setRequestMethod(Constants.POST);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be fully written and the streams closed before getResponseCode, which
            // completes the request and waits for the reply.
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Constants.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            String result;
            Log.d(TAG, " before response code: ");
            int responseCode = conn.getResponseCode();
            Log.d(TAG, " responseCode : " + responseCode);
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {/*success*/
                result = getResultsFromStream(conn.getInputStream());
                // The response carries the session token, so it is not logged
                SessionUtils.updateUserToken(context, JsonUtils.getToken(result));
            } else {/*error case*/
                result = getResultsFromStream(conn.getErrorStream());
                Log.d(TAG, "result ..." + result);
                String error = JsonUtils.getError(result);
                ToastUtils.showToast(context, error == null ? Constants.SERVER_ERROR : error);
            }
        } catch (IOException e) {
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "error occurred in httpRequest ", e);
        }
    }

    /**
     * Returns true when a TCP connect to the lss.probe host and port fails or takes longer than
     * 1500 ms. The property must read host:port. A value with no colon or a non-numeric port
     * throws an unchecked exception that is not caught here, so it reaches the caller.
     */
    private static boolean isNotConnectedToInternet() {
        try {
            Socket sock = new Socket();
            // Reachability probe, by default against a public DNS server
            String[] probe = System.getProperty("lss.probe", "8.8.8.8:53").split(":");
            sock.connect(new InetSocketAddress(probe[0], Integer.parseInt(probe[1])), 1500);
            sock.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Sends an authorized DELETE using the token of the user read from SessionUtils. With no
     * connectivity, the map holds error and a canned message JSON. An IOException thrown before
     * the status is stored leaves the map empty, and one thrown while reading the body leaves only
     * the status.
     */
    public static Map<String, String> deleteRequest(String webServiceEndPoint, Context context) {
        Log.d(TAG, "deleteRequest " + webServiceEndPoint);
        Map<String, String> result = new HashMap<>();

        if (isNotConnectedToInternet()) {
            result.put(Constants.STATUS, Constants.ERROR);
            result.put(Constants.RESULT, "{\"message\":\"Please check your internet connectivity\"}");
            return result;
        }

        try {
            Log.d(TAG, "url :" + webServiceEndPoint);
            URL url = new URL(webServiceEndPoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            User user = SessionUtils.getUser(context);
            conn.setRequestProperty(Constants.AUTHORIZATION, "Bearer " + user.getToken());

            conn.setRequestProperty(Constants.SOURCE_SYSTEM, "Android");
            conn.setRequestProperty(Constants.CHANNEL, "LssApp");
            conn.setRequestMethod(Constants.DELETE);
            conn.setDoInput(true);

            // From here on, a status under 400 (such as 200) is read from getInputStream and
            // anything else (such as 404) from getErrorStream. getErrorStream may return null,
            // which yields an empty result.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, " responseCode : " + responseCode);
            InputStream is;
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {/*success*/
                Log.d(TAG, "success response...");
                is = conn.getInputStream();
                result.put(Constants.STATUS, Constants.SUCCESS);
            } else {/*error case*/
                Log.d(TAG, "error occurred...");
                is = conn.getErrorStream();
                result.put(Constants.STATUS, Constants.ERROR);
            }

            String responseText = getResultsFromStream(is);
            result.put(Constants.RESULT, responseText);
            Log.d(TAG, "result ..." + responseText);
        } catch (IOException e) {
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "error occurred in httpRequest ", e);
        }
        return result;
    }

    /**
     * Same flow as deleteRequest, but with GET and a user supplied by the caller. A null user
     * sends the request with no Authorization header.
     */
    public static Map<String, String> getRequest(String webServiceEndPoint, User user) {
        Log.d(TAG, "getRequest " + webServiceEndPoint);
        Map<String, String> result = new HashMap<>();

        if (isNotConnectedToInternet()) {
            result.put(Constants.STATUS, Constants.ERROR);
            result.put(Constants.RESULT, "{\"message\":\"Please check your internet connectivity\"}");
            return result;
        }

        try {
            Log.d(TAG, "url :" + webServiceEndPoint);
            URL url = new URL(webServiceEndPoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (user != null) {
                conn.setRequestProperty(Constants.AUTHORIZATION, "Bearer " + user.getToken());
            }
            conn.setRequestProperty(Constants.SOURCE_SYSTEM, "Android");
            conn.setRequestProperty(Constants.CHANNEL, "LssApp");
            conn.setRequestMethod(Constants.GET);
            conn.setDoInput(true);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, " responseCode : " + responseCode);
            InputStream is;
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {/*success*/
                Log.d(TAG, "success response...");
                is = conn.getInputStream();
                result.put(Constants.STATUS, Constants.SUCCESS);
            } else {/*error case*/
                Log.d(TAG, "error occurred...");
                is = conn.getErrorStream();
                result.put(Constants.STATUS, Constants.ERROR);
            }

            String responseText = getResultsFromStream(is);
            result.put(Constants.RESULT, responseText);
            Log.d(TAG, "result ..." + responseText);
        } catch (IOException e) {
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "error occurred in httpRequest ", e);
        }
        return result;
    }

    /**
     * Default entry point, which posts with failure logging through LoggerUtils turned on.
     */
    public static Map<String, String> postRequest(User user, String requestPayload, String webServiceEndPoint) {
        return postRequest(user, requestPayload, webServiceEndPoint, true);
    }

    /**
     * The extra logError flag, when false, leaves only the Android Log.e line on failure. The
     * catch takes any Exception, not just IOException. A null payload, or a null user on a URL
     * outside the whitelist, therefore also ends there, leaving an empty or status-only map.
     */
    static Map<String, String> postRequest(User user, String requestPayload, String webServiceEndPoint,
                                           boolean logError) {
        Log.d(TAG, "postRequest " + webServiceEndPoint);
        Log.d(TAG, "requestBody " + requestPayload);
        Map<String, String> result = new HashMap<>();

        if (isNotConnectedToInternet()) {
            result.put(Constants.STATUS, Constants.ERROR);
            result.put(Constants.RESULT, "{\"message\":\"Please check your internet connectivity\"}");
            return result;
        }

        try {
            Log.d(TAG, "url :" + webServiceEndPoint);
            URL url = new URL(webServiceEndPoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Because getToken is never called for AUTH_URL and LOGGER_URL, those two can be
            // posted with a null user.
            if (!WHITELIST_WEBSERVICES.contains(webServiceEndPoint)) {
                conn.setRequestProperty(Constants.AUTHORIZATION, "Bearer " + user.getToken());
            }
            conn.setRequestProperty(Constants.SOURCE_SYSTEM, "Android");
            conn.setRequestProperty(Constants.CHANNEL, "LssApp");
            conn.setRequestProperty(Constants.CONTENT_TYPE, "application/json");
            conn.setRequestMethod(Constants.POST);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, Constants.UTF_8));
            writer.write(requestPayload);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            Log.d(TAG, " responseCode : " + responseCode);
            InputStream is;
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {/*success*/
                Log.d(TAG, "success response...");
                is = conn.getInputStream();
                result.put(Constants.STATUS, Constants.SUCCESS);
            } else {/*error case*/
                Log.d(TAG, "error occurred...");
                is = conn.getErrorStream();
                result.put(Constants.STATUS, Constants.ERROR);
            }

            String responseText = getResultsFromStream(is);
            result.put(Constants.RESULT, responseText);
            Log.d(TAG, "result ..." + responseText);
        } catch (Exception e) {
            if (logError) {
                LoggerUtils.log(TAG, e);
            }
            Log.e(TAG, "error occurred in httpRequest ", e);
        }
        return result;
    }

    /**
     * Success needs both the transport status and JsonUtils.isSuccess on the body. If the HTTP
     * call succeeded but the body does not count as success, onError still receives
     * JsonUtils.getSuccess of the body; only a failed HTTP status uses getError. With an empty map
     * the status is null, so the error branch runs with a null body.
     */
    public static void handleResponse(Map<String, String> result, Consumer<String> onSuccess, Consumer<String> onError) {
        String results = result.get(Constants.RESULT);
        boolean requestSuccess = Constants.SUCCESS.equals(result.get(Constants.STATUS));

        if (requestSuccess && JsonUtils.isSuccess(results)) {
            String success = JsonUtils.getSuccess(results);
            onSuccess.accept(success);
        } else {
            String error = requestSuccess ? JsonUtils.getSuccess(results) : JsonUtils.getError(results);
            onError.accept(error);
        }
    }

}
