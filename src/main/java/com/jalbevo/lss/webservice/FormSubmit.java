/*
 * Runs a POST of a prepared body to a given URL for a user in the background. The listener hears
 * of the start before the request and of completion after it, then the consumer gets the response
 * map on the UI thread.
 */
package com.jalbevo.lss.webservice;

import android.os.AsyncTask;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.HttpUtils;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Represents an asynchronous form submission to the web service.
 */
public class FormSubmit extends AsyncTask<Void, Void, Map<String, String>> {

    private Consumer<Map<String, String>> consumer;

    private BaseFragment.ProcessListener listener;

    private String requestBody;

    private String url;

    private User user;

    public FormSubmit(String requestBody, String url, User user, BaseFragment.ProcessListener listener, Consumer<Map<String, String>> consumer) {
        this.requestBody = requestBody;
        this.url = url;
        this.user = user;
        this.listener = listener;
        this.consumer = consumer;
    }

    @Override
    public void onPreExecute() {
        listener.onProcessStart();
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        return HttpUtils.postRequest(user, requestBody, url);
    }

    /**
     * The listener is told of completion before the consumer runs, so anything the consumer starts
     * begins after that callback.
     */
    @Override
    protected void onPostExecute(Map<String, String> result) {
        listener.onProcessComplete();
        consumer.accept(result);
    }
}
