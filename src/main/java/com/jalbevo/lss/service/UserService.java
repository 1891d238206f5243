/*
 * Maps a user role to the feature items and settings it may use, and performs the login call.
 * Login sends the credentials, stores the session and re-registers the device's Firebase messaging
 * token. On success, loginToServer builds a User through saveUser, which saves the session and
 * attaches the Firebase instance token asynchronously. A background thread then removes the old
 * token from the server and registers the user's one. The class keeps no per-instance state; every
 * member is static.
 */
package com.jalbevo.lss.service;

import android.content.Context;
import android.util.Log;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
    private static final String TAG = "UserService";

    /**
     * Role lists of Item values. Role turns them into item names once, when the enum is
     * initialised.
     */
    private static final Item[] SO_ITEMS = { Item.CLOCKING, Item.OCCURRENCE_BOOK, Item.DAILY_CHECKLIST, Item.FIRE_INCIDENT,
            Item.INCIDENT_REPORT, Item.LOST_AND_FOUND, Item.OFFICER_FEEDBACK, Item.VACATION };
    private static final Item[] OE_ITEMS = { Item.OCCURRENCE_BOOK, Item.CLIENT_SATISFACTION, Item.JOB_APPRAISAL,
            Item.ON_THE_JOB_TRAINING, Item.CLIENT_VISIT, Item.PERFORMANCE_EVALUATION, Item.REFRESHER_TRAINING,
            Item.SHIFT_SUPERVISOR_CHECKLIST };

    /**
     * SO_USER gets no settings. OE_USER also gets the upload and delete clocking points settings.
     */
    private enum Role {
        SO_USER(Constants.UserRole.SO, Arrays.stream(SO_ITEMS).map(Item::itemName).collect(Collectors.toList()), Collections.emptyList()),
        OE_USER(Constants.UserRole.OE, Arrays.stream(OE_ITEMS).map(Item::itemName).collect(Collectors.toList()),
                Arrays.stream(new Item[] { Item.UPLOAD_CLOCKING_POINTS, Item.DELETE_CLOCKING_POINTS }).map(Item::itemName).collect(Collectors.toList()));

        private String type;
        private List<String> items;
        private List<String> settings;

        Role(final String type, final List<String> items, final List<String> settings) {
            this.type = type;
            this.items = items;
            this.settings = settings;
        }

        // Unknown roles fall back to OE_USER
        static Role fromString(final String type) {
            // Matching uses equals, so it is case-sensitive, and a null argument also falls
            // through to the default.
            return Arrays.stream(values())
                    .filter(r -> r.type.equals(type)).findFirst().orElse(OE_USER);
        }
    }

    /**
     * Returns the list held by the matching enum constant, which is the same list object for every
     * caller.
     */
    public static List<String> userItems(final String role) {
        return Role.fromString(role).items;
    }

    public static List<String> userSettings(final String role) {
        return Role.fromString(role).settings;
    }

    /**
     * Returns true only when the HTTP status is "success" and the response body also reports
     * success. Any exception, including a missing field in data, is logged and gives false.
     * JSONObject.quote escapes each value and wraps it in quotes, so credentials containing quotes
     * or backslashes still give valid JSON.
     */
    public static boolean loginToServer(final Context context, final String userName,
                                        final String userPwd, final String siteName, String siteId) {
        final String body = "{\"userName\":" + JSONObject.quote(userName) + ", \"password\":" + JSONObject.quote(userPwd)
                + ", \"siteId\":" + JSONObject.quote(siteId) + "}";

        try {
            final Map<String, String> result = HttpUtils.postRequest(SessionUtils.getUser(context), body, Constants.EndPoints.AUTH_URL);
            final String responseMsg = result.get("result");
            // Logs only whether a body arrived, never its content.
            Log.d(TAG, "result received: " + (responseMsg != null));
            if ("success".equals(result.get("status")) &&  JsonUtils.isSuccess(responseMsg)) {
                final JSONObject json = JsonUtils.parseJson(responseMsg);
                final JSONObject data =  json.getJSONObject("data");
                final User user = saveUser(data, userName, userPwd, siteName, context);
                // Token removal runs before registration on one background thread, which keeps
                // both network calls off the caller's thread.
                new Thread(() -> {
                    deleteFcmToken(context);
                    registerFcmToken(context, user);
                }).start();
                return true;
            }
        } catch (Exception e) {
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "error occurred in loginToServer ", e);
        }
        return false;
    }

    private static void registerFcmToken(final Context context, final User user) {
        new FirebaseTokenUtil().registerFirebaseRegKeyWithServer(context, user.getFirebaseId());
    }

    /**
     * getString throws JSONException when any listed field is missing, and that happens before the
     * session is saved. The Firebase token is added by the completion listener, which can run
     * after this method returns. Until then the returned User may have no Firebase id.
     */
    private static User saveUser(JSONObject data, String userName, String userPwd, String siteName, Context context) throws JSONException {
        final User user = new User();
        user.setUserName(userName);
        user.setPassword(userPwd);
        user.setUserId(data.getString("_id"));
        user.setFirstName(data.getString("firstName"));
        user.setLastName(data.getString("lastName"));
        user.setToken(data.getString("token"));
        user.setRole(data.getString("role"));
        user.setState(data.getString("workStatus"));

        SessionUtils.saveDetails(context, user, siteName);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    try {
                        final InstanceIdResult result = task.getResult();
                        // getResult throws when the task failed. The catch logs that failure under
                        // the user name.
                        final String firebaseRegKey = result == null?null: result.getToken();
                        Log.d(TAG, "saveUser firebaseRegKey received: " + (firebaseRegKey != null));
                        if (firebaseRegKey != null) {
                            user.setFirebaseId(firebaseRegKey);
                            SessionUtils.updateUserFirebaseId(context, firebaseRegKey);
                        }
                    } catch (Exception e) {
                        LoggerUtils.log(TAG, userName, e);
                    }
                });
        Log.d(TAG, "saveUser completed. ");
        return user;
    }

    private static void deleteFcmToken(final Context context) {
        new FirebaseTokenUtil().removeFirebaseRegKeyFromServer(context);
    }
}
