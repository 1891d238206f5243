/*
 * Collects a fire incident or fire drill report: typed fields, two user pickers, images and a list
 * of yes/no questions built as label-and-checkbox rows. The incident type spinner drives the form:
 * it shows the completion-time section and renames the image label. The "Fire Drill" type also
 * turns on end-time checks in isFormInvalid and the completion time in generateJson. generateJson
 * reads the question rows by child position to build the request body. updateForm fills the same
 * fields from a saved report, converting stored UTC times to the device zone.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.FireIncident;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FireIncidentFragment extends BaseFormFragment {
    private static final String TAG = "FireIncidentFragment";
    /**
     * Default questions, one row each in list order when the form is created; updateForm replaces
     * them with the questions stored in a saved report.
     */
    private static final List<String> QUESTIONS = Arrays.asList(
            "Fire Extinguishers checked for expiry?",
            "Small Fire was Extinguished with correct technique?",
            "Was announcement made?",
            "Was Assembly area demarcated?",
            "Was headcount done?",
            "Did Security officer check every floor after alarm?",
            "Were the lifts homed?"
    );

    private EditText officerCount;
    private EditText endTime;
    /**
     * Its selected text, compared against "Fire Drill", decides which fields are shown, validated
     * and sent.
     */
    private Spinner incidentType;
    private TextInputEditText block;
    private TextInputEditText floor;
    private TextInputEditText zone;
    private TextInputEditText date;
    private TextInputEditText startTime;
    private TextInputEditText location;
    private TextInputEditText cause;
    private TextInputEditText remarks;
    private TextInputEditText description;

    /**
     * User pickers whose valueId is submitted; updateForm fills them with display names looked up
     * by id.
     */
    private DelayAutoCompleteTextView security;
    private DelayAutoCompleteTextView estates;

    /**
     * Holds one two-child row per question, with the label at index 0 and the checkbox at index 1.
     */
    private ViewGroup questionContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_fire_incident, container, false);

        this.incidentType = view.findViewById(R.id.fire_type);
        this.block = view.findViewById(R.id.fire_block);
        this.floor = view.findViewById(R.id.fire_floor);
        this.zone = view.findViewById(R.id.fire_zone);
        this.date = view.findViewById(R.id.fire_date);
        this.startTime = view.findViewById(R.id.fire_time);
        this.location = view.findViewById(R.id.fire_location);
        this.cause = view.findViewById(R.id.fire_cause);
        this.remarks = view.findViewById(R.id.fire_remarks);
        this.description = view.findViewById(R.id.fire_description);
        this.officerCount = view.findViewById(R.id.fire_officer_count);
        this.endTime = view.findViewById(R.id.fire_complete_time);
        this.security = view.findViewById(R.id.fire_security);
        this.estates = view.findViewById(R.id.fire_estates);
        this.imageContainer = view.findViewById(R.id.fire_thumbnails);
        this.questionContainer = view.findViewById(R.id.fire_questions);

        security.setAdapter(new UserAutoCompleteAdapter(getContext()));
        estates.setAdapter(new UserAutoCompleteAdapter(getContext()));
        // Runs on each selection: only "Fire Drill" shows the completion-time section, and the
        // image heading follows the type, so "Fire Drill" gives "Fire Drill Images".
        incidentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String type = parent.getSelectedItem().toString();
                view.findViewById(R.id.completion_layout).setVisibility("Fire Drill".equals(type) ? View.VISIBLE : View.GONE);
                ((TextView)view.findViewById(R.id.image_label)).setText(String.format("%s Images", type));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(startTime);
        ViewUtils.timeUsingPicker(endTime, false);
        // Builds the default question rows; a saved report loaded through updateForm later
        // replaces them.
        QUESTIONS.forEach(this::createQuestion);

        view.findViewById(R.id.image_camera).setOnClickListener(v -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());
        return view;
    }

    /**
     * Builds one question row, appends it to questionContainer and returns it so updateForm can
     * set its checkbox. The label is added first and the checkbox second, the order generateJson
     * and updateForm index by.
     */
    private ViewGroup createQuestion(String question) {
        ConstraintLayout parent = new ConstraintLayout(getContext());
        parent.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        parent.setPadding(0, 5, 0, 5);
        // The row and checkbox need ids because ConstraintSet.connect works on view ids.
        parent.setId(parent.hashCode());

        TextView questionLabel = ViewUtils.textView(getContext(), question);
        // Width 0 lets the label fill the space between the row start and the 150-pixel checkbox,
        // so long questions wrap.
        questionLabel.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setLayoutParams(new ConstraintLayout.LayoutParams(150, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        checkBox.setId(checkBox.hashCode());

        parent.addView(questionLabel);
        parent.addView(checkBox);

        ConstraintSet constraint = new ConstraintSet();
        constraint.clone(parent);
        constraint.connect(questionLabel.getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START);
        constraint.connect(questionLabel.getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP);
        constraint.connect(questionLabel.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM);
        constraint.connect(questionLabel.getId(), ConstraintSet.END, checkBox.getId(), ConstraintSet.START);

        constraint.connect(checkBox.getId(), ConstraintSet.START, questionLabel.getId(), ConstraintSet.END);
        constraint.connect(checkBox.getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP);
        constraint.connect(checkBox.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM);
        constraint.connect(checkBox.getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END);
        constraint.applyTo(parent);

        questionContainer.addView(parent);
        return parent;
    }

    /**
     * Requires an officer count and, for a fire drill, an end time not earlier than the start
     * time. Only the first failure found is marked.
     */
    @Override
    public boolean isFormInvalid() {
        boolean invalid = false;
        TextView invalidField = null;
        String errorMessage = null;

        // Blank or whitespace-only counts are refused; generateJson parses this text with
        // Integer.valueOf.
        if (officerCount.getText().toString().trim().isEmpty()) {
            invalid = true;
            invalidField = officerCount;
            errorMessage = "Officer count is required.";
        }

        String type = incidentType.getSelectedItem().toString();
        if ("Fire Drill".equals(type)) {
            String end = endTime.getText().toString();
            if (!invalid && end.isEmpty()) {
                invalid = true;
                // The error is shown on the view with id error beside the end-time field, not on
                // the field itself.
                invalidField = ((ViewGroup) endTime.getParent()).findViewById(R.id.error);
                errorMessage = "End time is required.";
            }

            String start = startTime.getText().toString();
            // Both times are parsed with the same time format, and equal times pass. A drill
            // starting and ending at 14:00 is accepted, while a start of 14:30 with an end of
            // 14:00 is refused.
            if (!invalid && LocalTime.from(Constants.Format.NEW_TIME.parse(start)).isAfter(LocalTime.from(Constants.Format.NEW_TIME.parse(end)))) {
                invalid = true;
                invalidField = ((ViewGroup) endTime.getParent()).findViewById(R.id.error);
                errorMessage = "End time is before start time.";
            }
        }

        if (invalid) {
            invalidField.getParent().requestChildFocus(invalidField, invalidField);
            invalidField.setError(errorMessage);
            invalidField.requestFocus();
        }

        return invalid;
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.FIRE_INCIDENT_URL;
    }

    @Override
    public String generateJson() {
        FireIncident incident = new FireIncident(SessionUtils.getSite(getContext()));
        incident.setIncidentType(incidentType.getSelectedItem().toString());
        incident.setBlock(block.getText().toString());
        incident.setFloor(floor.getText().toString());
        incident.setZone(zone.getText().toString());
        // mergeDateTime joins the date and the start time into one value; for a drill, the same
        // date is paired with the end time.
        incident.setStartDateTime(mergeDateTime(date.getText().toString(), startTime.getText().toString()));
        incident.setLocation(location.getText().toString());
        incident.setCause(cause.getText().toString());
        incident.setOfficerCount(Integer.valueOf(officerCount.getText().toString()));
        incident.setRemarks(remarks.getText().toString());
        incident.setDescription(description.getText().toString());

        // Completion time is set only for a fire drill, matching when the section is visible and
        // validated.
        if (incident.getIncidentType().equals("Fire Drill")) {
            incident.setCompletionTime(mergeDateTime(date.getText().toString(), endTime.getText().toString()));
        }

        incident.setSecurity(security.valueId());
        incident.setEstates(estates.valueId());

        incident.setImages(images());
        // One response per question row, in display order, taking the label text and the tick
        // state.
        incident.setResponseList(IntStream.range(0, questionContainer.getChildCount())
                .mapToObj(index -> (ViewGroup)questionContainer.getChildAt(index))
                .map(container -> {
                    String question = ((TextView)container.getChildAt(0)).getText().toString();
                    boolean answer = ((CheckBox)container.getChildAt(1)).isChecked();

                    return new FireIncident.Response(question, answer);
                })
                .collect(Collectors.toList())
        );

        return incident.toString();
    }

    @Override
    public void updateForm(JSONObject fireIncident, boolean editable) throws JSONException {
        // Opened for user-name lookups and closed in the finally block even when a JSON key is
        // missing.
        UserDataSource userSource = new UserDataSource(getContext());
        userSource.open();

        try {
            updateField(incidentType, fireIncident.getString("incidentType"), editable);

            // The stored location is one slash-separated string: "B2/3/East" fills block "B2",
            // floor "3" and zone "East". It must split into at least three parts.
            String[] blockFloorZone = fireIncident.getString("blockFloorZone").split("/");
            updateField(block, blockFloorZone[0], editable);
            updateField(floor, blockFloorZone[1], editable);
            updateField(zone, blockFloorZone[2], editable);

            updateField(cause, fireIncident.getString("cause"), editable);
            updateField(location, fireIncident.getString("location"), editable);
            updateField(remarks, fireIncident.getString("remarks"), editable);
            updateField(description, fireIncident.getString("fullDescription"), editable);
            updateField(officerCount, fireIncident.getString("involvedSOCount"), editable);

            // Stored times are read as local date-times, treated as UTC and shifted to the device
            // zone. On a device at UTC+8, 10:00 stored is shown as 18:00, and 20:00 stored moves
            // to the next day's date, since date and start time are both taken from the shifted
            // value.
            ZonedDateTime zonedDateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(fireIncident.getString("incidentDateTime")))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());

            updateField(date, Constants.Format.NEW_DATE.format(zonedDateTime), editable);
            updateField(startTime, Constants.Format.NEW_TIME.format(zonedDateTime), editable);

            ViewGroup parent = (ViewGroup) imageContainer.getParent();
            parent.findViewById(R.id.image_camera).setEnabled(editable);
            JSONArray images = fireIncident.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                proxyImage(images.getJSONObject(i).getString("id"));
            }

            // Reports without a drill end time hide the completion section.
            if (fireIncident.has("drillEndTime")) {
                ZonedDateTime completionTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(fireIncident.getString("drillEndTime")))
                        .atOffset(ZoneOffset.UTC)
                        .atZoneSameInstant(ZoneId.systemDefault());
                updateField(endTime, Constants.Format.NEW_TIME.format(completionTime), editable);
            } else {
                getView().findViewById(R.id.completion_layout).setVisibility(View.GONE);
            }

            // Stored user ids are turned into display names for the pickers.
            updateField(estates, userSource.searchById(fireIncident.getString("managementStaff")).getDisplayName(), editable);
            updateField(security, userSource.searchById(fireIncident.getString("securityStaff")).getDisplayName(), editable);

            // The default questions are cleared and the saved ones rebuilt in stored order, so an
            // old report shows its own wording. Each saved answer is applied and locked when not
            // editable.
            questionContainer.removeAllViews();
            JSONArray responses = fireIncident.getJSONObject("response").getJSONArray("data");
            for (int i = 0; i < responses.length(); i++) {
                JSONObject questionItem = responses.getJSONObject(i);

                ViewGroup question = createQuestion(questionItem.getString("question"));
                CheckBox answer = (CheckBox) question.getChildAt(1);
                answer.setChecked(questionItem.getBoolean("response"));
                answer.setEnabled(editable);
            }
        } finally {
            userSource.close();
        }
    }
}
