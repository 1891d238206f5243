/*
 * Fetches the leave types with a background GET for the given user, wrapped in optional listener
 * start and completion callbacks. On the UI thread the handler always gets a JSON string. It gets
 * the server text when the map's status is success and the body itself reports success. Otherwise
 * it gets an empty data array, and the server's error is logged.
 */
package com.jalbevo.lss.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Represents an asynchronous call to the web service that loads the leave types
 */
public class VacationTypes extends AsyncTask<Void, Void, Map<String, String>> {

    private BaseFragment.ProcessListener listener;

    private String tag;

    private User user;

    private Consumer<String> successHandler;

    public VacationTypes(String tag, User user, BaseFragment.ProcessListener listener, Consumer<String> successHandler) {
        this.tag = tag;
        this.user = user;
        this.listener = listener;
        this.successHandler = successHandler;
    }

    @Override
    public void onPreExecute() {
        // The listener is optional here, unlike in FormSubmit and VersionCheck.
        if (listener != null) {
            listener.onProcessStart();
        }
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        Log.d(tag, " process start ");
        return HttpUtils.getRequest(Constants.EndPoints.Feature.VACATION_TYPES, user);
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        Log.i(tag, "process completed");
        if (listener != null) {
            listener.onProcessComplete();
        }
        String responseText = result.get("result");
        if ("success".equals(result.get("status")) && JsonUtils.isSuccess(responseText)) {
            successHandler.accept(responseText);
        } else {
            // The handler gets an empty list of the same shape in place of nothing, so it can
            // parse data without a null check.
            successHandler.accept("{\"data\":[]}");
            LoggerUtils.log(tag, LoggerUtils.Type.INFO, JsonUtils.getError(responseText));
        }
    }
}
