/*
 * Shared base for feature screens. While attached it holds the host as a FeatureListener, and it
 * offers helpers for filling text fields and answering a notification. approveNotification sends
 * the answer through NotificationApproval using the notificationId field. Only a true status gets
 * progress callbacks and a response handler.
 */
package com.jalbevo.lss.fragment.feature;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.webservice.NotificationApproval;

import java.util.Map;
import java.util.function.Consumer;

public abstract class BaseFeatureFragment extends BaseFragment {

    public interface FeatureListener extends BaseFragment.ProcessListener {

        void onFeatureComplete();
    }

    protected FeatureListener listener;
    protected String notificationId;

    protected void updateField(@NonNull TextView textView, @NonNull String value) {
        // An empty value becomes a single space, so the view is never set to empty text.
        if (value.isEmpty()) {
            value = " ";
        }
        textView.setText(value);
    }

    protected void approveNotification(boolean status) {
        // For a false status the action stays null, so the request is still sent but its result is
        // not handled here.
        Consumer<Map<String, String>> action = null;
        if (status) {
            listener.onProcessStart();
            action = (response) -> HttpUtils.handleResponse(response,
                    (m) -> {
                        listener.onProcessComplete();
                        listener.onFeatureComplete();
                    },
                    (m) -> {
                        listener.onProcessComplete();
                        failurePopup(m, (d) -> listener.onProcessFailure());
                    });
        }

        new NotificationApproval(getClass().getSimpleName(), notificationId, SessionUtils.getUser(getContext()), action)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FeatureListener)
            listener = (FeatureListener) context;
        else throw new RuntimeException(context.toString() + " must implement FeatureListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
