/*
 * Form for an after-action review of an incident, filled in from scratch or shown from a saved
 * record. onCreateView binds the fields, prefills the reporter with the session user's display
 * name and adds one empty personnel row; each row is a ConstraintLayout built by createPersonal
 * holding an autocomplete field and a close icon. update prefills the incident report id, report
 * number and description from a notification, updateForm fills every field from a stored review
 * and rebuilds the personnel rows, and generateJson reads the fields back into an
 * AfterActionReview whose string form is submitted. Dates are shown in the device zone and sent in
 * UTC via the inherited mergeDateTime.
 */
package com.jalbevo.lss.fragment.form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.AfterActionReview;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AfterActionReviewFragment extends BaseFormFragment {

    private TextInputEditText incidentType;
    private TextInputEditText reportNo;
    private TextInputEditText assignment;
    private TextInputEditText location;
    private TextInputEditText date;
    private TextInputEditText time;
    private DelayAutoCompleteTextView reporter;
    private TextInputEditText description;
    private TextInputEditText actions;
    private ViewGroup personalContainer;

    /**
     * Set only by update from a notification and passed on by generateJson; null when the form was
     * not opened from one.
     */
    private String incidentReportId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_after_action_review, container, false);
        incidentType = view.findViewById(R.id.aar_incident_type);
        reportNo = view.findViewById(R.id.aar_report);
        assignment = view.findViewById(R.id.aar_assignment);
        location = view.findViewById(R.id.aar_location);
        date = view.findViewById(R.id.aar_date);
        time = view.findViewById(R.id.aar_time);
        reporter = view.findViewById(R.id.aar_reporter);
        description = view.findViewById(R.id.aar_description);
        actions = view.findViewById(R.id.aar_actions);
        personalContainer = view.findViewById(R.id.aar_personal);

        // The name is set before the adapter is attached below, so this prefill cannot start a
        // suggestion lookup.
        reporter.setText(SessionUtils.getUser(getContext()).getDisplayName());

        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(time);

        // One adapter is shared by the reporter field and every personnel row created from this
        // click listener.
        final UserAutoCompleteAdapter adapter = new UserAutoCompleteAdapter(getContext());
        reporter.setAdapter(adapter);

        View personal = view.findViewById(R.id.add_personal);
        personal.setOnClickListener(v -> createPersonal(adapter));
        // Running the listener once makes the form start with one empty personnel row.
        personal.callOnClick();

        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());
        return view;
    }

    /**
     * Appends the row to personalContainer and returns it; callers rely on child 0 being the
     * autocomplete field and child 1 the close icon. A null adapter, as updateForm passes, gives a
     * row without suggestions.
     */
    private ConstraintLayout createPersonal(UserAutoCompleteAdapter adapter) {
        final ConstraintLayout layout = new ConstraintLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, 5, 0, 5);
        // ConstraintSet connects views by id, so the layout and its children need ids before the
        // constraints below.
        layout.setId(layout.hashCode());

        final AutoCompleteTextView autoComplete = new DelayAutoCompleteTextView(getContext());
        // A width of 0 means the field's width comes from its constraints, so it stretches between
        // the row start and the close icon.
        autoComplete.setLayoutParams(new ConstraintLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        autoComplete.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        autoComplete.setHint(R.string.personal);
        autoComplete.setAdapter(adapter);
        autoComplete.setId(autoComplete.hashCode());

        final ImageView closeIcon = ViewUtils.imageView(getContext(), R.mipmap.ic_close);

        // Removing the row also removes its value from what generateJson collects.
        closeIcon.setOnClickListener((v) -> personalContainer.removeView(layout));
        layout.addView(autoComplete);
        layout.addView(closeIcon);

        // clone copies the children already added, so it must follow the addView calls, and
        // applyTo must follow the connects.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);

        constraintSet.connect(autoComplete.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
        constraintSet.connect(autoComplete.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        constraintSet.connect(autoComplete.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(autoComplete.getId(), ConstraintSet.END, closeIcon.getId(), ConstraintSet.START);

        constraintSet.connect(closeIcon.getId(), ConstraintSet.START, autoComplete.getId(), ConstraintSet.END);
        constraintSet.connect(closeIcon.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        constraintSet.connect(closeIcon.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(closeIcon.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);

        constraintSet.applyTo(layout);
        personalContainer.addView(layout);

        return layout;
    }

    @Override
    protected boolean isFormInvalid() {
        // Only the incident type is checked; the first invalid field gets the error and focus, and
        // true stops the submit.
        TextView field = null;
        String error = null;

        if (incidentType.getText().toString().trim().isEmpty()) {
            field = incidentType;
            error = "Provide Incident type";
        }

        if (field != null) {
            // Asks the parent to bring the field into view before showing the error.
            field.getParent().requestChildFocus(field, field);
            field.setError(error);
            field.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public String generateJson() {
        AfterActionReview data = new AfterActionReview(SessionUtils.getSite(getContext()));
        data.setIncidentType(incidentType.getText().toString());
        data.setIncidentReportId(incidentReportId);
        data.setReportNo(reportNo.getText().toString());
        data.setAssignmentName(assignment.getText().toString());
        data.setLocation(location.getText().toString());
        // Empty or malformed date or time text throws during parsing; onSubmitStart catches it and
        // shows a failure popup.
        data.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
        // The reporter is sent as the value from valueId rather than the displayed name.
        data.setReportedBy(reporter.valueId());
        data.setDescription(description.getText().toString());
        data.setActions(actions.getText().toString());
        // Reads child 0 of each row and drops rows with an empty valueId, so three rows with one
        // left blank send two ids.
        data.setPersonalList(IntStream.range(0, personalContainer.getChildCount())
                .mapToObj(i -> (DelayAutoCompleteTextView) ((ConstraintLayout) personalContainer.getChildAt(i)).getChildAt(0))
                .map(DelayAutoCompleteTextView::valueId).filter(v -> !v.isEmpty()).collect(Collectors.toList()));
        return data.toString();
    }

    @Override
    public void update(JSONObject notification) {
        // optString gives empty strings for missing keys, so here incidentReportId becomes empty
        // rather than null.
        incidentReportId = notification.optString("incidentReportId");
        reportNo.setText(notification.optString("reportNo"));
        description.setText(notification.optString("description"));
    }

    @Override
    public void updateForm(JSONObject aar, boolean enabled) throws JSONException {
        // The data source is opened here and closed in finally, so a JSONException from a missing
        // key still closes it.
        UserDataSource source = new UserDataSource(getContext());
        source.open();
        try {
            // details
            updateField(incidentType, aar.getString("incidentType"), enabled);
            // reportNo is optional; the other keys go through getString, which throws
            // JSONException when absent.
            updateField(reportNo, aar.optString("reportNo", ""), enabled);
            updateField(assignment, aar.getString("assignmentName"), enabled);
            updateField(location, aar.getString("location"), enabled);
            updateField(description, aar.getString("incidentDescription"), enabled);
            updateField(actions, aar.getString("companyActions"), enabled);

            // The stored value is read as UTC, converted to the device zone, then split into the
            // date and time fields.
            ZonedDateTime dateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(aar.getString("dateTime")))
                    .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
            updateField(date, Constants.Format.NEW_DATE.format(dateTime), enabled);
            updateField(time, Constants.Format.NEW_TIME.format(dateTime), enabled);

            // Reporter and personnel ids are turned into display names through the local user
            // database.
            updateField(reporter, source.searchById(aar.getString("reportedBy")).getDisplayName(), enabled);
            ((ViewGroup) personalContainer.getParent()).findViewById(R.id.add_personal).setEnabled(enabled);
            // Clears the default empty row before one row is built per stored id.
            personalContainer.removeAllViews();
            JSONArray list = aar.getJSONArray("personalsInvolved");
            for (int i = 0; i < list.length(); i++) {
                // Rows rebuilt here get no adapter, and updateField restores the null adapter it
                // finds.
                ConstraintLayout container = createPersonal(null);
                updateField((DelayAutoCompleteTextView) container.getChildAt(0),
                        source.searchById(list.getString(i)).getDisplayName(), enabled);
                // Child 1 is the close icon, disabled in read-only mode so stored personnel cannot
                // be removed.
                container.getChildAt(1).setEnabled(enabled);
            }
        } finally {
            source.close();
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.ACTION_AFTER_REVIEW_URL;
    }
}
