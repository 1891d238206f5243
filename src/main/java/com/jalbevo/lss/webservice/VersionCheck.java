/*
 * Issues a background GET through HttpUtils with an empty path and no user. It surrounds the
 * request with listener start and completion calls and hands the raw response map to the consumer
 * on the UI thread.
 */
package com.jalbevo.lss.webservice;

import android.os.AsyncTask;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.HttpUtils;

import java.util.Map;
import java.util.function.Consumer;

public class VersionCheck extends AsyncTask<Void, Void, Map<String, String>> {

    private Consumer<Map<String, String>> consumer;

    private BaseFragment.ProcessListener listener;

    public VersionCheck(BaseFragment.ProcessListener listener, Consumer<Map<String, String>> consumer) {
        this.listener = listener;
        this.consumer = consumer;
    }

    @Override
    public void onPreExecute() {
        // The listener is required: a null listener fails here before any request is made.
        listener.onProcessStart();
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        return HttpUtils.getRequest("", null);
    }

    @Override
    public void onPostExecute(Map<String, String> result) {
        listener.onProcessComplete();
        consumer.accept(result);
    }
}
