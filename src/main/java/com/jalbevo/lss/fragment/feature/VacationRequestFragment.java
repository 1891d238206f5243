/*
 * Shows one vacation request taken from a notification and lets the approver approve or reject it.
 * update first fetches the leave types in the background through VacationTypes, and its callback
 * updateVacations maps type codes to descriptions, fills the fields from the notification's data
 * object, and stores vacationId and the inherited notificationId. The approve and deny buttons
 * start a VacationUpdateTask that posts the request id, the chosen status and the comments text,
 * then reports the outcome through the inherited listener and popups. A submit relies on update's
 * callback having already run, since vacationId is only set there.
 */
package com.jalbevo.lss.fragment.feature;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.webservice.VacationTypes;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VacationRequestFragment extends BaseFeatureFragment {
    private static final String TAG = "VacationRequestFragment";

    /**
     * updateVacations hides one of these two containers: a PENDING request keeps optionContainer
     * with its approve and deny buttons, and any other status keeps okContainer.
     */
    private ViewGroup okContainer;
    private ViewGroup optionContainer;

    private TextView employee;
    private TextView approver;
    private TextView vacationType;
    private TextView fromDate;
    private TextView toDate;
    private TextView duration;
    private TextView comments;
    private TextView status;

    /**
     * Read from the notification's data._id and sent back as _id by VacationUpdateTask; null until
     * update's callback has run.
     */
    private String vacationId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vacation_request, container, false);
        employee = view.findViewById(R.id.employee);
        approver = view.findViewById(R.id.approver);
        vacationType = view.findViewById(R.id.vacation_type);
        fromDate = view.findViewById(R.id.from_date);
        toDate = view.findViewById(R.id.to_date);
        duration = view.findViewById(R.id.duration);
        comments = view.findViewById(R.id.comments);
        status = view.findViewById(R.id.status);
        imageContainer = view.findViewById(R.id.vacation_thumbnails);
        optionContainer = view.findViewById(R.id.option_container);
        okContainer = view.findViewById(R.id.ok_container);

        // The two buttons send the literal status strings APPROVED and REJECTED to the server.
        view.findViewById(R.id.approve).setOnClickListener(v -> submit("APPROVED"));
        view.findViewById(R.id.deny).setOnClickListener(v -> submit("REJECTED"));
        // OK passes true to the inherited approveNotification, while a successful update in
        // onPostExecute passes false.
        view.findViewById(R.id.ok).setOnClickListener(v -> approveNotification(true));
        return view;
    }

    private void submit(String status) {
        // The comment text is read here on the main thread at click time, so the task posts
        // whatever the comments view holds then; THREAD_POOL_EXECUTOR lets it run in parallel
        // instead of queuing behind other AsyncTasks.
        new VacationUpdateTask(status, comments.getText().toString())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * response is the leave type list as JSON text; any exception from parsing, a missing key or a
     * bad date lands in the catch, which logs it and shows a failure popup whose dismissal calls
     * listener.onProcessFailure.
     */
    private void updateVacations(String response, JSONObject notification) {
        try {
            Map<String, String> typeNames = new HashMap<>();
            // For example, data [{"code":"AL","description":"Annual"}] yields typeNames
            // {AL=Annual}; a repeated code keeps the last description.
            JSONArray types = JsonUtils.parseJson(response).getJSONArray("data");
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                typeNames.put(type.getString("code"), type.getString("description"));
            }

            notificationId = notification.getString("noteId");
            JSONObject vacation = notification.getJSONObject("data");
            vacationId = vacation.getString("_id");
            updateField(employee, userName(vacation.getString("employeeId")));
            // optString yields an empty string when approverId is absent, so the whole approver
            // row is hidden instead of shown blank.
            String approverId = vacation.optString("approverId");
            if (approverId.isEmpty())
                ((ViewGroup) approver.getParent()).setVisibility(View.GONE);
            else
                updateField(approver, userName(approverId));
            // An unknown leave type code maps to an empty string, which updateField shows as a
            // single space.
            updateField(vacationType, typeNames.getOrDefault(vacation.getString("leaveTypeCode"), ""));
            // The server value is read as a UTC date-time and moved to the device zone before only
            // the date is shown, so a time near midnight UTC can appear as the neighbouring day.
            updateField(fromDate, LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(vacation.getString("fromDate")))
                            .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                            .format(Constants.Format.NEW_DATE));
            updateField(toDate, LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(vacation.getString("toDate")))
                    .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                    .format(Constants.Format.NEW_DATE));
            updateField(duration, vacation.getString("duration") + " Day(s)");
            updateField(comments, vacation.getString("comments"));
            // A missing status counts as PENDING, which keeps the approve and deny options
            // visible.
            String vacationStatus = vacation.optString("status", "PENDING");
            updateField(status, vacationStatus);

            if (!vacationStatus.equals("PENDING")) optionContainer.setVisibility(View.GONE);
            else okContainer.setVisibility(View.GONE);

            // A missing images array is treated as empty; each entry's id goes to the inherited
            // proxyImage.
            JSONArray array = vacation.optJSONArray("images");
            if (array == null) array = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                proxyImage(array.getJSONObject(i).getString("id"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            failurePopup(Constants.UNEXPECTED_ERROR, (d) -> {
                listener.onProcessFailure();
            });
        }
    }

    @Override
    public void update(JSONObject notification) {
        // The callback forwards the same notification, so the fields are filled only after the
        // leave types have arrived.
        new VacationTypes(TAG, SessionUtils.getUser(getContext()), super.listener, response -> updateVacations(response, notification))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void updateField(@NonNull TextView view, @NonNull String value) {
        // An empty value is replaced by a single space, so the view never receives empty text.
        view.setText(value.isEmpty() ? " " : value);
    }

    private String userName(String id) {
        return SessionUtils.getUserName(getContext(), id);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the network call in
     * doInBackground, bracketing it with onProcessStart and onProcessComplete.
     */
    private class VacationUpdateTask extends AsyncTask<Void, Void, Map<String, String>> {
        private final String status;
        private final String comments;

        VacationUpdateTask(String status, String comments) {
            this.status = status;
            this.comments = comments;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            Log.d(TAG, " process start ");
            // comments are free text and must be escaped for JSON
            String body = "{" +
                    "\"_id\": \"" + vacationId + "\", " +
                    "\"status\": \"" + status + "\", " +
                    "\"comments\": " + JSONObject.quote(comments) +
                    "}";
            // JSONObject.quote escapes the free-text comments and adds its own quotes, so a
            // comment He said "ok" becomes "He said \"ok\"" in the body; the response map is
            // handed to onPostExecute.
            return HttpUtils.postRequest(SessionUtils.getUser(getContext()),
                    body, Constants.EndPoints.Feature.VACATION_UPDATE);
        }

        @Override
        protected void onPostExecute(Map<String, String> response) {
            Log.i(TAG, "process completed");
            // With no listener there is nobody to report to, so the result is dropped without a
            // popup.
            if (listener == null) return;
            listener.onProcessComplete();
            // The first callback handles success: it calls approveNotification(false) and shows a
            // popup whose dismissal calls onFeatureComplete; the failure popup has no dismiss
            // action.
            HttpUtils.handleResponse(response, r -> {
                approveNotification(false);
                successPopup(r, (d) -> listener.onFeatureComplete());
            }, r -> failurePopup(r, null));
        }
    }
}
