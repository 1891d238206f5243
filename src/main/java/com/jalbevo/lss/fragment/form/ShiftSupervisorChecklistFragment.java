/*
 * Builds the shift-supervisor checklist form: a set of header fields plus four sections of
 * questions, where each row pairs a question label, a remarks box and a checkbox. Every section
 * container keeps a bold heading at child 0 with the question rows after it, and generateJson
 * starts reading at index 1 to skip that heading. generateJson turns the entries into a
 * ShiftSupervisorChecklist string for the endpoint named by urlEndpoint. updateForm empties the
 * sections, puts the headings back and rebuilds the rows from a stored JSON record, taking the
 * question text from the record rather than from the fixed lists. Date and time are sent as UTC
 * and shown in the device's zone.
 */
package com.jalbevo.lss.fragment.form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.ShiftSupervisorChecklist;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDateTime;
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

public class ShiftSupervisorChecklistFragment extends BaseFormFragment {

    /**
     * These are the question texts for a new form only. The section headings come from
     * preFillHeadings, and a loaded record supplies its own question texts.
     */
    private static final List<String> TURNOUT_QUESTIONS = Arrays.asList(
            "Does the security personal look presentable - Neat and Tidy?",
            "Do their uniforms conform to the Company’s standards? Colour, Logo etc.",
            "Are their Company / PLRD passes visible on their uniforms?");

    private static final List<String> OCCURRENCE_QUESTIONS = Arrays.asList(
            "Are the entries updated accordingly?",
            "Are there any discrepancies recorded in the occurrence book?",
            "Are there any unusual incidents that occurred?");

    private static final List<String> EQUIPMENT_QUESTIONS = Arrays.asList(
            "Are the Walkie Talkie sets sufficiently charged and in working conditions?",
            "Are the Torch Lights in working conditions?",
            "Are the Wheel Clamps / CCTV / Barriers / Traffic wands, gloves and vest / undercarriage mirror in working conditions?");

    /**
     * The documents section has six questions while the others have three each. On a new form,
     * each section's row count follows its list's length.
     */
    private static final List<String> DOCUMENT_QUESTIONS = Arrays.asList(
            "Are the Standing Order Procedure(s) in place?",
            "Is the Vehicle Movement Book update accordingly?",
            "Is the Key Movements Book updated accordingly?",
            "Is the Contractors and Visitor Book updated accordingly?",
            "Are all the contractor and visitor passes accounted for?",
            "Is the Security Personnel Attendance signed accordingly?");

    private TextView site;
    private TextInputEditText date;
    private TextInputEditText time;
    private TextInputEditText address;
    private DelayAutoCompleteTextView supervisor;
    private TextInputEditText remarks;

    /**
     * Each container holds its heading at index 0 and its question rows after it. generateJson
     * depends on this when it ranges from 1.
     */
    private ViewGroup turnoutContainer;
    private ViewGroup occurrenceContainer;
    private ViewGroup equipmentContainer;
    private ViewGroup documentContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_form_shift_supervisor_checklist, container, false);

        site = view.findViewById(R.id.shift_site);
        date = view.findViewById(R.id.shift_date);
        time = view.findViewById(R.id.shift_time);
        address = view.findViewById(R.id.shift_address);
        supervisor = view.findViewById(R.id.shift_officer);
        remarks = view.findViewById(R.id.shift_remarks);
        imageContainer = view.findViewById(R.id.shift_thumbnails);

        turnoutContainer = view.findViewById(R.id.turnout_questions);
        occurrenceContainer = view.findViewById(R.id.occurrence_questions);
        equipmentContainer = view.findViewById(R.id.equipment_questions);
        documentContainer = view.findViewById(R.id.document_questions);

        // The supervisor defaults to the signed-in user's display name and gets suggestions from
        // its own adapter.
        supervisor.setText(SessionUtils.getUser(getContext()).getDisplayName());
        supervisor.setAdapter(new UserAutoCompleteAdapter(getContext()));

        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(time);

        // The headings must be added before the question rows so each one lands at child 0, the
        // index that generateJson skips.
        preFillHeadings();

        TURNOUT_QUESTIONS.forEach(s -> createQuestion(turnoutContainer, s));
        OCCURRENCE_QUESTIONS.forEach(s -> createQuestion(occurrenceContainer, s));
        EQUIPMENT_QUESTIONS.forEach(s -> createQuestion(equipmentContainer, s));
        DOCUMENT_QUESTIONS.forEach(s -> createQuestion(documentContainer, s));
        view.findViewById(R.id.image_camera).setOnClickListener(v -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());

        return view;
    }

    /**
     * updateForm also calls this right after emptying the containers, which restores the heading
     * at index 0 of each section.
     */
    private void preFillHeadings() {
        turnoutContainer.addView(createHeading("Turnout and Bearings"));
        occurrenceContainer.addView(createHeading("Occurrence Book"));
        equipmentContainer.addView(createHeading("Equipment"));
        documentContainer.addView(createHeading("Documents"));
    }

    private TextView createHeading(String key) {

        TextView text = ViewUtils.textView(getContext(), key);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setTextAppearance(R.style.TextAppearanceBoldLarge);
        // Padding is in pixels: 20 on the left, top and right, and none below, so the heading sits
        // directly above its first row.
        text.setPadding(20, 20, 20, 0);
        return text;
    }

    private ViewGroup createQuestion(ViewGroup container, String key) {

        ConstraintLayout layout = new ConstraintLayout(getContext());
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, 5, 0, 5);
        // ConstraintSet.connect refers to views by id, so code-built views use their identity hash
        // codes as ids.
        layout.setId(layout.hashCode());

        TextView question = ViewUtils.textView(getContext(), key);
        // A width of 0 (match constraints) lets the question and the remarks box stretch between
        // the anchors set in applyConstraints.
        question.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText remarks = ViewUtils.editText(getContext(), R.string.remarks);
        remarks.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        remarks.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        CheckBox checkBox = new CheckBox(getContext());
        // The checkbox has a fixed width of 80 pixels, and the remarks box takes the rest of the
        // second line.
        checkBox.setLayoutParams(new ConstraintLayout.LayoutParams(80, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkBox.setId(checkBox.hashCode());

        // The add order sets the child indices: question 0, remarks 1, checkbox 2. generateJson
        // and updateForm cast and read the children by these indices.
        layout.addView(question);
        layout.addView(remarks);
        layout.addView(checkBox);

        applyConstraints(layout, question, remarks, checkBox);

        container.addView(layout);
        return layout;
    }

    /**
     * Lays out two lines. The question spans the full width on top; below it, the checkbox sits at
     * the start and the remarks box fills the space to its right.
     */
    private void applyConstraints(ConstraintLayout layout, View question, View remarks, View checkBox) {

        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(question.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
        set.connect(question.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        set.connect(question.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
        // Tying the question's bottom to the remarks box's top keeps the checkbox-and-remarks line
        // below the question text, however many lines that text wraps to.
        set.connect(question.getId(), ConstraintSet.BOTTOM, remarks.getId(), ConstraintSet.TOP);

        set.connect(checkBox.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
        set.connect(checkBox.getId(), ConstraintSet.TOP, question.getId(), ConstraintSet.BOTTOM);
        set.connect(checkBox.getId(), ConstraintSet.END, remarks.getId(), ConstraintSet.START);
        set.connect(checkBox.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);

        set.connect(remarks.getId(), ConstraintSet.START, checkBox.getId(), ConstraintSet.END);
        set.connect(remarks.getId(), ConstraintSet.TOP, question.getId(), ConstraintSet.BOTTOM);
        set.connect(remarks.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
        set.connect(remarks.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);

        set.applyTo(layout);
    }

    @Override
    public boolean isFormInvalid() {
        boolean invalid = false;
        TextView view = null;
        String msg = null;

        if (address.getText().toString().trim().isEmpty()) {
            invalid = true;
            view = address;
            msg = "Address value is required";

        }
        // The !invalid guards keep the first failure in the order address, supervisor, remarks.
        // For example, with a blank address and blank remarks, only the address field gets the
        // error and focus.
        if (!invalid && supervisor.valueId().isEmpty()) {
            invalid = true;
            view = supervisor;
            msg = "Invalid user entered";
        }
        // This checks the form-wide remarks field. The remarks boxes inside each question row are
        // never checked.
        if (!invalid && remarks.getText().toString().trim().isEmpty()) {
            invalid = true;
            view = remarks;
            msg = "Remarks are required";
        }

        if (invalid) {
            view.getParent().requestChildFocus(view, view);
            view.setError(msg);
            view.requestFocus();
        }
        return invalid;
    }

    @Override
    public String generateJson() {

        ShiftSupervisorChecklist checklist = new ShiftSupervisorChecklist(SessionUtils.getSite(getContext()));

        // The inherited mergeDateTime combines the text from the date and time pickers exactly as
        // entered.
        checklist.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
        checklist.setAddress(address.getText().toString());
        checklist.setSupervisor(supervisor.valueId());
        checklist.setRemarks(remarks.getText().toString());
        checklist.setImages(images());

        // Starts at 1 to skip the heading at child 0. Each row becomes a Response built from its
        // question text, remarks text and checkbox state, in display order; the three sections
        // below follow the same pattern.
        checklist.setTurnouts(IntStream.range(1, turnoutContainer.getChildCount()).mapToObj(value -> (ViewGroup) turnoutContainer.getChildAt(value)).map(viewGroup -> {
            String question = ((TextView) viewGroup.getChildAt(0)).getText().toString();
            String remarks = ((EditText) viewGroup.getChildAt(1)).getText().toString();
            boolean selected = ((CheckBox) viewGroup.getChildAt(2)).isChecked();
            return new ShiftSupervisorChecklist.Response(question, remarks, selected);
        }).collect(Collectors.toList()));

        checklist.setOccurrences(IntStream.range(1, occurrenceContainer.getChildCount()).mapToObj(value -> (ViewGroup) occurrenceContainer.getChildAt(value)).map(viewGroup -> {
            String question = ((TextView) viewGroup.getChildAt(0)).getText().toString();
            String remarks = ((EditText) viewGroup.getChildAt(1)).getText().toString();
            boolean selected = ((CheckBox) viewGroup.getChildAt(2)).isChecked();
            return new ShiftSupervisorChecklist.Response(question, remarks, selected);
        }).collect(Collectors.toList()));

        checklist.setEquipments(IntStream.range(1, equipmentContainer.getChildCount()).mapToObj(value -> (ViewGroup) equipmentContainer.getChildAt(value)).map(viewGroup -> {
            String question = ((TextView) viewGroup.getChildAt(0)).getText().toString();
            String remarks = ((EditText) viewGroup.getChildAt(1)).getText().toString();
            boolean selected = ((CheckBox) viewGroup.getChildAt(2)).isChecked();
            return new ShiftSupervisorChecklist.Response(question, remarks, selected);
        }).collect(Collectors.toList()));

        // On an untouched new form, this yields six Responses, each with empty remarks and an
        // unchecked state.
        checklist.setDocuments(IntStream.range(1, documentContainer.getChildCount()).mapToObj(value -> (ViewGroup) documentContainer.getChildAt(value)).map(viewGroup -> {
            String question = ((TextView) viewGroup.getChildAt(0)).getText().toString();
            String remarks = ((EditText) viewGroup.getChildAt(1)).getText().toString();
            boolean selected = ((CheckBox) viewGroup.getChildAt(2)).isChecked();
            return new ShiftSupervisorChecklist.Response(question, remarks, selected);
        }).collect(Collectors.toList()));

        return checklist.toString();
    }

    @Override
    public void updateForm(JSONObject json, boolean enabled) throws JSONException {

        // Both sources are opened before any lookup, and the finally block closes them even when a
        // missing key throws JSONException.
        UserDataSource userSource = new UserDataSource(getContext());
        userSource.open();
        SiteDataSource siteSource = new SiteDataSource(getContext());
        siteSource.open();
        try {
            updateField(site, siteSource.search(json.getString("siteId")), enabled);

            LocalDateTime checklistDate = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(json.getString("dateTime")));
            // The stored value is treated as UTC, moved to the device zone and split into the date
            // and time fields. For example, 22:15 UTC appears as 06:15 on the next day in a UTC+8
            // zone.
            ZonedDateTime converted = checklistDate.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
            updateField(date, Constants.Format.NEW_DATE.format(converted), enabled);
            updateField(time, Constants.Format.NEW_TIME.format(converted), enabled);

            ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(enabled);
            JSONArray images = json.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                proxyImage(image.getString("id"));
            }

            updateField(address, json.getString("address"), enabled);
            updateField(remarks, json.getString("otherRemarks"), enabled);
            updateField(supervisor, userSource.searchById(json.getString("securitySupervisorId")).getDisplayName(), enabled);

            // Clearing removes the default rows and the headings together. preFillHeadings then
            // puts each heading back at index 0, so the skip in generateJson still lands on the
            // heading.
            turnoutContainer.removeAllViews();
            occurrenceContainer.removeAllViews();
            equipmentContainer.removeAllViews();
            documentContainer.removeAllViews();
            preFillHeadings();

            // Each section's rows sit under a "data" array. Because the question text comes from
            // the record, the rebuilt section has one row per array entry, whatever the static
            // lists hold.
            JSONArray turnoutBearings = json.getJSONObject("turnoutBearings").getJSONArray("data");
            for (int i = 0; i < turnoutBearings.length(); i++) {
                JSONObject object = turnoutBearings.getJSONObject(i);
                ViewGroup view = createQuestion(turnoutContainer, object.getString("question"));
                updateField(((EditText) view.getChildAt(1)), object.getString("remarks"), enabled);
                // Child 1 is the remarks box and child 2 the checkbox, following the add order in
                // createQuestion. isSelected is read with getString, so it is passed on as text.
                updateField(((CheckBox) view.getChildAt(2)), object.getString("isSelected"), enabled);
            }

            JSONArray occurrenceBook = json.getJSONObject("occurrenceBook").getJSONArray("data");
            for (int i = 0; i < occurrenceBook.length(); i++) {
                JSONObject object = occurrenceBook.getJSONObject(i);
                ViewGroup view = createQuestion(occurrenceContainer, object.getString("question"));
                updateField(((EditText) view.getChildAt(1)), object.getString("remarks"), enabled);
                updateField(((CheckBox) view.getChildAt(2)), object.getString("isSelected"), enabled);
            }

            JSONArray equipment = json.getJSONObject("equipment").getJSONArray("data");
            for (int i = 0; i < equipment.length(); i++) {
                JSONObject object = equipment.getJSONObject(i);
                ViewGroup view = createQuestion(equipmentContainer, object.getString("question"));
                updateField(((EditText) view.getChildAt(1)), object.getString("remarks"), enabled);
                updateField(((CheckBox) view.getChildAt(2)), object.getString("isSelected"), enabled);
            }

            // The documents section is rebuilt the same way as the other three, under its own key.
            JSONArray documents = json.getJSONObject("documents").getJSONArray("data");
            for (int i = 0; i < documents.length(); i++) {
                JSONObject object = documents.getJSONObject(i);
                ViewGroup view = createQuestion(documentContainer, object.getString("question"));
                updateField(((EditText) view.getChildAt(1)), object.getString("remarks"), enabled);
                updateField(((CheckBox) view.getChildAt(2)), object.getString("isSelected"), enabled);
            }
        } finally {
            userSource.close();
            siteSource.close();
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.SHIFT_SUPERVISOR_URL;
    }
}
