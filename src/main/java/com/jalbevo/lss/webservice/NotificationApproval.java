/*
 * Acknowledges one notification by POSTing its id to the notification update endpoint in the
 * background. It logs under the caller's tag and passes the response map to an optional handler on
 * the UI thread.
 */
package com.jalbevo.lss.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;

import java.util.Map;
import java.util.function.Consumer;

public class NotificationApproval extends AsyncTask<Void, Void, Map<String, String>> {

    private String id;

    private String tag;

    private User user;

    private Consumer<Map<String, String>> handler;

    /**
     * With no handler the response is only logged as completed.
     */
    public NotificationApproval(String tag, String id, User user) {
        this(tag, id, user, null);
    }

    public NotificationApproval(String tag, String id, User user, Consumer<Map<String, String>> handler) {
        this.tag = tag;
        this.id = id;
        this.user = user;
        this.handler = handler;
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        Log.d(tag, " process start ");
        // The id is put between quotes as-is, so id 42 gives {"notificationIds":["42"],
        // "acknowledgement":true}.
        String body = "{\"notificationIds\":[\"" + id + "\"], \"acknowledgement\":true}";
        return HttpUtils.postRequest(user, body,Constants.EndPoints.NOTIFICATION_UPDATE_URL);
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        Log.i(tag, "process completed");
        if (handler != null) {
            handler.accept(result);
        }
    }
}
