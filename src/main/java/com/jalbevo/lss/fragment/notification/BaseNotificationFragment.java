/*
 * Shows server notifications in a list and turns taps into navigation. On each resume an AsyncTask
 * fetches notifications off the main thread; its result is parsed on the main thread, which
 * rebuilds the list with only the types the subclass's itemTypeFilter accepts and reports
 * per-category counts for all types. Subclasses supply the filter and itemClick, and some use
 * NotificationDetailsTask to fetch details before handing them to the attached
 * NotificationClickListener. The hosting context must implement both listener interfaces, or
 * attaching fails.
 */
package com.jalbevo.lss.fragment.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseNotificationFragment extends BaseFragment {
    private static final String TAG = "BaseNotificationFragment";
    /**
     * Set in onAttach and cleared in onDetach; subclasses and NotificationDetailsTask read it, so
     * it is null whenever the fragment is detached.
     */
    protected NotificationClickListener notificationClickListener;
    private ViewGroup notificationContainer;
    private NotificationCountListener notificationCountListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);

        notificationContainer = rootView.findViewById(R.id.notifications);

        return rootView;
    }

    /**
     * Refetches on every resume, so returning to the screen always reloads the list from the
     * server.
     */
    @Override
    public void onResume() {
        super.onResume();

        fireWebService();
    }

    private void fireWebService() {
        // Uses the thread-pool executor so this request does not wait behind other AsyncTasks on
        // the default serial executor.
        new NotificationsQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onWebserviceResult(JSONObject result) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) getView();

        try {
            // Clears the old views first so that a refetch replaces the list instead of adding to
            // it.
            notificationContainer.removeAllViews();
            JSONArray notifications = result.getJSONObject("data").getJSONArray("notifications");

            // The counts cover every notification in the response, not just the ones this subclass
            // shows, because counting happens before the filter check.
            int reportCount = 0, eLearningCount = 0, trainingCount = 0, vacationCount = 0, managementCount = 0;
            String note;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                note = notification.getString("notificationType");

                // E-learning types are checked first, then training, vacation, report and
                // management; a type that matches none of these is counted nowhere but may still
                // be shown if the filter accepts it.
                if (ELearningsFragment.ITEM_TYPES.contains(note)) {
                    eLearningCount++;
                } else {
                    if (Item.TRAINING.itemName().equals(note)) {
                        trainingCount++;
                    } else if (Item.VACATION_REQUEST.itemName().equals(note)) {
                        vacationCount++;
                    } else if (ReportsFragment.ITEM_TYPES.contains(note)) {
                        reportCount++;
                    } else if (ManagementsFragment.ITEM_TYPES.contains(note)) {
                        managementCount++;
                    }
                }

                // Only types accepted by the subclass are shown; Item.from(note).get() on the next
                // line assumes every accepted type maps to an Item.
                if (!itemTypeFilter(note)) {
                    continue;
                }

                View notificationView = inflater.inflate(R.layout.notification, root, false);
                ((ImageView) notificationView.findViewById(R.id.icon)).setImageResource(Item.from(note).get().iconId());

                TextView title = notificationView.findViewById(R.id.title);
                title.setText(notification.getString("title"));

                // The text size is set after the style, so the 25 (scaled pixels) replaces
                // whatever size the style sets.
                title.setTextAppearance(R.style.TextAppearanceBoldLarge);
                title.setTextSize(25);

                ((TextView) notificationView.findViewById(R.id.description)).setText(notification.getString("description"));

                // Each lambda captures its own notification object, so a tap always passes the
                // entry it was built from.
                notificationView.setOnClickListener(view -> itemClick(notification));

                notificationContainer.addView(notificationView);
            }

            if(notificationCountListener != null){
                // The order is fixed: reports, e-learnings, trainings, vacations, managements; the
                // receiver must read the indexes in this order.
                notificationCountListener.countUpdate(new int[]{reportCount, eLearningCount, trainingCount, vacationCount, managementCount});
            }
        } catch (Exception ex) {
            LoggerUtils.log(TAG, ex);
            Log.e(TAG, "Parsing notification result", ex);
            failurePopup(Constants.UNEXPECTED_ERROR, dialogInterface -> listener.onProcessFailure());
        }
    }


    /**
     * Fails fast with a RuntimeException if the host context lacks either interface, so later code
     * can rely on both references while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof NotificationCountListener) {
            notificationCountListener = (NotificationCountListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NotificationCountListener");
        }

        if (context instanceof NotificationClickListener) {
            notificationClickListener = (NotificationClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NotificationClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        notificationCountListener = null;
        notificationClickListener = null;
    }

    abstract void itemClick(JSONObject notification);
    /**
     * Returns true for notification types the subclass lists; itemClick is only ever attached to
     * notifications that pass this check.
     */
    abstract boolean itemTypeFilter(String note);

    private class NotificationsQueryTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... url) {
            // Runs off the main thread and returns a map whose status and result entries
            // onPostExecute reads.
            return HttpUtils.getRequest(Constants.EndPoints.NOTIFICATION_URL, SessionUtils.getUser(getContext()));
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // Stops all UI work when listener is null, so no view is touched after the fragment
            // has lost its listener.
            if (listener == null) {
                return;
            }

            listener.onProcessComplete();

            String response = result.get("result");
            // Parses the list only when both the HTTP status and the response body report success.
            if ("success".equals(result.get("status")) && JsonUtils.isSuccess(response)) {
                onWebserviceResult(JsonUtils.parseJson(response));
            } else {
                boolean success = "success".equals(result.get("status"));
                // If the transport succeeded but the body did not, the popup shows the body's
                // success message; otherwise it shows its error message.
                failurePopup(success ? JsonUtils.getSuccess(response) : JsonUtils.getError(response), dialog -> listener.onProcessFailure());
            }
        }
    }

    public interface NotificationCountListener {
        void countUpdate(int[] counts);
    }

    public interface NotificationClickListener {
        void openItemWithDetails(Item item, JSONObject json);
    }

    /**
     * Fetches one notification's detail record from the given URL and passes it, tagged with the
     * notification id, to openItemWithDetails for the given Item.
     */
    protected class NotificationDetailsTask extends AsyncTask<Void, Void, Map<String, String>> {
        private String id, url;
        private Item item;

        NotificationDetailsTask(String id, String url, Item item) {
            this.id = id;
            this.url = url;
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... nothing) {
            Log.d(TAG, " process start ");
            return HttpUtils.getRequest(url, SessionUtils.getUser(getContext()));
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            Log.i(TAG, "process completed");
            if (listener == null) {
                return;
            }
            listener.onProcessComplete();

            String response = result.get("result");
            if ("success".equals(result.get("status")) && JsonUtils.isSuccess(response)) {
                JSONObject data = JsonUtils.parseJson(response);
                // The notification id is added to the fetched data under noteId so the opened
                // screen can refer back to the notification.
                notificationClickListener.openItemWithDetails(item, JsonUtils.putValue(data, "noteId", id));
            } else {
                // Failures are only logged; the user sees no popup here, unlike the list query.
                LoggerUtils.log(TAG, LoggerUtils.Type.INFO, "Detail fetch failure for [ " + id + " ]: " + JsonUtils.getError(response));
            }
        }
        @Override
        protected void onCancelled() {
            listener.onProcessComplete();
        }
    }
}
