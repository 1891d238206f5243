/*
 * Collects a vacation request, computes its length in days from the chosen dates, and posts it to
 * the apply-vacation endpoint. View creation wires both date fields to one watcher and starts a
 * VacationTypes load. The load's callback, updateVacations, fills the type spinner and the
 * description-to-code map. Submit runs isInvalid, builds a JSON body and hands it to the
 * ApplyVacation task. That task reports progress and outcome through the base class's
 * FeatureListener and ignores its result if the fragment has been detached.
 */
package com.jalbevo.lss.fragment.feature;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.webservice.VacationTypes;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyVacationFragment extends BaseFeatureFragment {

    private static final String TAG = "ApplyVacationFragment";
    private Spinner vacationType;
    private TextInputEditText startDate;
    private TextInputEditText endDate;
    private TextInputEditText duration;
    private TextInputEditText comments;
    /**
     * Maps each type description shown in the spinner to the code sent as leaveTypeCode. It stays
     * null until updateVacations runs, and for duplicate descriptions the last code put wins.
     */
    private Map<String, String> vacationTypeIds;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_vacation, container, false);
        vacationType = view.findViewById(R.id.vacation_type);
        startDate = view.findViewById(R.id.start_date);
        endDate = view.findViewById(R.id.end_date);
        duration = view.findViewById(R.id.duration);
        comments = view.findViewById(R.id.comments);
        imageContainer = view.findViewById(R.id.vacation_thumbnails);
        ((TextView) view.findViewById(R.id.name)).setText(SessionUtils.getUser(getContext()).getDisplayName());
        // Shared by both date fields, so the duration is recomputed whenever either changes;
        // nothing is written until both fields hold a date.
        TextWatcher dateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //unused
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (startDate.getText().toString().isEmpty() || endDate.getText().toString().isEmpty()) return;
                LocalDate start = LocalDate.from(Constants.Format.NEW_DATE.parse(startDate.getText().toString()));
                LocalDate end = LocalDate.from(Constants.Format.NEW_DATE.parse(endDate.getText().toString()));
                // A reversed range writes "0", which isInvalid then rejects.
                if (start.isAfter(end)) {
                    duration.setText("0");
                    return;
                }

                int startDay = start.getDayOfWeek().getValue();
                int endDay = end.getDayOfWeek().getValue();
                // Inclusive count: adding one day to end makes start equal to end count as 1, and
                // Monday to Sunday of one week count as 7.
                int days = (int) ChronoUnit.DAYS.between(start, end.plusDays(1));
                int weeks = days / 7;

                //one day off per full week, plus one more when the days left over take in a Sunday
                boolean excWeekend = days % 7 > 0 && (startDay == 7 || endDay == 7 || startDay > endDay);
                // Example: Friday (5) to the next Tuesday (2) gives days 5 and weeks 0, and
                // startDay 5 > endDay 2 means a Sunday is crossed, so the duration is 4. Monday to
                // the Sunday a week later gives days 14, weeks 2 and remainder 0, so the duration
                // is 12.
                duration.setText(String.valueOf(days - weeks - (excWeekend ? 1 : 0)));
            }
        };

        startDate.addTextChangedListener(dateWatcher);
        endDate.addTextChangedListener(dateWatcher);
        ViewUtils.dateUsingPicker(startDate);
        ViewUtils.dateUsingPicker(endDate);

        view.findViewById(R.id.image_camera).setOnClickListener((i) -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener((i) -> performSubmit());
        new VacationTypes(TAG, SessionUtils.getUser(getContext()), listener, this::updateVacations)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * Both checks always run, so when both fail, the duration message and focus replace the type
     * ones. A true result stops submission.
     */
    private boolean isInvalid() {
        boolean error = false;
        View focus = null;
        String message = null;
        if ("Please Select".equals(vacationType.getSelectedItem().toString())) {
            error = true;
            // Spinner has no setError, so the message goes on the error view in the spinner's
            // parent layout.
            focus = ((LinearLayout) vacationType.getParent()).findViewById(R.id.error);
            message = "Please select a vacation type";
        }

        // Catches a reversed range and also a range such as a single Sunday, for which the watcher
        // computes 0.
        if ("0".equals(duration.getText().toString())) {
            error = true;
            focus = ((ConstraintLayout) duration.getParent().getParent()).findViewById(R.id.days_label);
            message = "Duration must be greater than 0";
        }

        if (error) {
            // The parent is asked to bring the target into view before the error is set and focus
            // moves to it.
            focus.getParent().requestChildFocus(focus, focus);
            ((TextView) focus).setError(message);
            focus.requestFocus();
        }

        return error;
    }

    private void performSubmit() {

        if (isInvalid()) {
            return;
        }

        ZonedDateTime start = LocalDate.from(Constants.Format.NEW_DATE.parse(startDate.getText().toString())).atStartOfDay(ZoneOffset.UTC);
        ZonedDateTime end = LocalDate.from(Constants.Format.NEW_DATE.parse(endDate.getText().toString())).atStartOfDay(ZoneOffset.UTC);
        // The JSON is joined by hand. Only comments goes through JSONObject.quote, which escapes
        // the text and adds quotes. Duration is written unquoted as a number, and both dates are
        // sent as midnight UTC of the picked day.
        String body = "{" +
                "\"employeeId\":\"" + SessionUtils.getUser(getContext()).getUserId() + "\", " +
                "\"leaveTypeCode\":\"" + vacationTypeIds.get(vacationType.getSelectedItem().toString()) + "\", " +
                "\"fromDate\":\"" + Constants.Format.NEW_DATE_TIME.format(start) + "\", " +
                "\"toDate\":\"" + Constants.Format.NEW_DATE_TIME.format(end) + "\", " +
                "\"duration\":" + duration.getText().toString() + ", " +
                "\"comments\":" + JSONObject.quote(comments.getText().toString().trim()) + ", " +
                "\"images\":" + images() + "}";
        new ApplyVacation(body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback for VacationTypes, expecting a data array of objects with description and code.
     * Names are sorted before "Please Select" is put at index 0, so it stays first and matches the
     * check in isInvalid.
     */
    private void updateVacations(String json) {
        try {
            JSONArray vacations = JsonUtils.parseJson(json).getJSONArray("data");
            vacationTypeIds = new HashMap<>();
            List<String> vacationNames = new ArrayList<>(vacations.length() + 1);
            for (int i = 0; i < vacations.length(); i++) {
                JSONObject obj = vacations.getJSONObject(i);
                vacationTypeIds.put(obj.getString("description"), obj.getString("code"));
                vacationNames.add(obj.getString("description"));
            }
            vacationNames.sort(Comparator.naturalOrder());
            vacationNames.add(0, "Please Select");

            ViewUtils.spinnerDisableFirst(getContext(), vacationType, vacationNames);
        } catch (final Exception e) {
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            failurePopup(Constants.UNEXPECTED_ERROR,
                    (d) -> listener.onProcessFailure());
        }
    }

    /**
     * An AsyncTask runs only once, so performSubmit makes a new one for each submit.
     */
    private class ApplyVacation extends AsyncTask<Void, Void, Map<String, String>> {

        private String requestBody;

        ApplyVacation(String requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... aVoid) {
            Log.d(TAG, " process start ");
            return HttpUtils.postRequest(SessionUtils.getUser(getContext()), requestBody,
                    Constants.EndPoints.Feature.APPLY_VACATION);
        }

        @Override
        protected void onPostExecute(final Map<String, String> response) {
            Log.i(TAG, "process completed");
            // listener is cleared in onDetach, so a response arriving after the fragment leaves
            // its host is dropped without popups.
            if (listener == null) {
                return;
            }

            listener.onProcessComplete();
            // On success the popup reports onFeatureComplete when dismissed; on failure the popup
            // has no dismiss action.
            HttpUtils.handleResponse(response,
                    (m) -> successPopup(m, (d) -> listener.onFeatureComplete()),
                    (m) -> failurePopup(m, null));
        }
    }
}
