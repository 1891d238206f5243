/*
 * Handles the on-the-job training form. onCreateView binds the fields, presets the mentor to the
 * logged-in user's display name and gives the mentor and trainee fields one shared user
 * autocomplete adapter. It also builds one competency row per COMPETENCY_LIST entry, each with a
 * progress spinner, and starts with one empty concern row. isFormInvalid checks the fields in a
 * fixed order and flags only the first failure. generateJson reads the fields and rows into an
 * OnJobTraining entity, converting the picked date to UTC. updateForm rebuilds the views from a
 * stored record, resolving ids through user and site data sources that it closes in a finally
 * block.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.OnJobTraining;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDate;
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

/**
 * Allow user to complete the on-job-training-form.
 * Corresponding to entity {@link OnJobTraining}.
 */
public class OnJobTrainingFragment extends BaseFormFragment {


    /**
     * Sets the labels and order of the competency rows on a new form. generateJson reads exactly
     * this many rows from competencyContainer, by index.
     */
    private static final List<String> COMPETENCY_LIST = Arrays.asList(
            "Able to Check Equipment",
            "Identify Static Positions",
            "Familiar with Patrol Route",
            "Familiar with Clocking Points",
            "Contractor and Visitor Management (Pass Exchange)",
            "Incident Report / Incident Handling",
            "Lost and Found Procedures",
            "Car Park Barrier Duties",
            "Break Time Duties (Stand In, Time Limit)",
            "Special Events Duties",
            "Fire Panel Familiarization",
            "Important Contact Lists",
            "Location of SOP",
            "Location of Fire Fighting Equipment",
            "Briefing on Work Safety and Health");

    /**
     * Filled only by updateForm; generateJson uses the session site instead.
     */
    private TextView site;
    /**
     * valueId() on these fields supplies the user id written to JSON, and an empty id fails
     * validation.
     */
    private DelayAutoCompleteTextView mentor;
    private DelayAutoCompleteTextView trainee;
    /**
     * isFormInvalid rejects the entry "Select Period"; any other selected text is sent as it is.
     */
    private Spinner period;
    private TextInputEditText rating;
    private TextInputEditText location;
    private TextInputEditText date;

    /**
     * In a competency row, child 0 is the label and child 1 is a wrapper whose child 0 is the
     * Spinner. In a concern row, child 0 is the text field and child 1 is the close icon.
     */
    private ViewGroup competencyContainer;
    private ViewGroup concernContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_on_job_training, parent, false);

        site = view.findViewById(R.id.ojt_site);
        
        mentor = view.findViewById(R.id.ojt_mentor);
        trainee = view.findViewById(R.id.ojt_trainee);
        period = view.findViewById(R.id.ojt_period);

        rating = view.findViewById(R.id.ojt_rating);
        location = view.findViewById(R.id.ojt_location);
        date = view.findViewById(R.id.ojt_date);

        super.imageContainer = view.findViewById(R.id.ojt_thumbnails);

        competencyContainer = view.findViewById(R.id.ojt_competency);
        concernContainer = view.findViewById(R.id.ojt_concern);

        Context context = getContext();

        // The mentor defaults to the logged-in user's display name.
        mentor.setText(SessionUtils.getUser(getContext()).getDisplayName());
        UserAutoCompleteAdapter userAutoComplete = new UserAutoCompleteAdapter(context);
        // Both user fields share this one adapter instance.
        mentor.setAdapter(userAutoComplete);
        trainee.setAdapter(userAutoComplete);

        String[] periodArray = getResources().getStringArray(R.array.training_periods);
        ViewUtils.spinnerDisableFirst(context, period, periodArray);

        // One adapter built from the progress array is shared by every competency spinner.
        ArrayAdapter<CharSequence> progressArrayAdapter = ArrayAdapter
                .createFromResource(context, R.array.progress, R.layout.spinner_dropdown_item);

        // Rows are added in list order, which keeps row indexes aligned with COMPETENCY_LIST.
        COMPETENCY_LIST.forEach(category -> createCompetency(category, progressArrayAdapter));

        view.findViewById(R.id.add_concern).setOnClickListener(btn -> createConcern());
        // Firing the listener once gives a new form one blank concern row.
        view.findViewById(R.id.add_concern).callOnClick();

        ViewUtils.dateUsingPicker(date);

        view.findViewById(R.id.image_camera).setOnClickListener(btn -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(btn -> this.onSubmitStart());

        return view;
    }

    /**
     * Lays out a two-row cell, with the label across the top and the progress spinner below it,
     * flush to the end. Returns the cell so updateForm can set its spinner.
     */
    private ViewGroup createCompetency(String category, ArrayAdapter<CharSequence> progressArrayAdapter) {
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams
                (ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        constraintLayout.setPadding(0, 10, 0, 10);
        // The hashCode serves as the id that the ConstraintSet connections refer to for the
        // parent.
        constraintLayout.setId(constraintLayout.hashCode());

        TextView categoryView = ViewUtils.textView(getContext(), category);
        categoryView.setLayoutParams(new ConstraintLayout.LayoutParams
                (ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        ViewGroup spinnerWrapper = ViewUtils.spinnerWrapped(getContext(), progressArrayAdapter);
        // Child 0 of the wrapper is the Spinner that generateJson and updateForm read back by
        // position.
        spinnerWrapper.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        spinnerWrapper.setLayoutParams(new ConstraintLayout.LayoutParams
                (ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        constraintLayout.addView(categoryView);
        constraintLayout.addView(spinnerWrapper);

        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        // set up constraints
        // first row
        set.connect(categoryView.getId(), ConstraintSet.START, constraintLayout.getId(),
                ConstraintSet.START);
        set.connect(categoryView.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        // The label's bottom and the spinner's top are linked to each other, which stacks the two
        // vertically.
        set.connect(categoryView.getId(), ConstraintSet.BOTTOM, spinnerWrapper.getId(),
                ConstraintSet.TOP);
        set.connect(categoryView.getId(), ConstraintSet.END, constraintLayout.getId(),
                ConstraintSet.END);

        // second row - flush right
        set.connect(spinnerWrapper.getId(), ConstraintSet.TOP, categoryView.getId(),
                ConstraintSet.BOTTOM);
        set.connect(spinnerWrapper.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        // The spinner has no START constraint, so only its END link places it horizontally,
        // against the row's end.
        set.connect(spinnerWrapper.getId(), ConstraintSet.END, constraintLayout.getId(),
                ConstraintSet.END);

        set.applyTo(constraintLayout);

        competencyContainer.addView(constraintLayout);
        return constraintLayout;
    }

    /**
     * Appends one concern row, a text field plus a close icon, to concernContainer and returns it
     * for updateForm to fill.
     */
    private ViewGroup createConcern() {
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());

        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams
                (ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        constraintLayout.setPadding(0, 5, 0, 5);
        constraintLayout.setId(constraintLayout.hashCode());

        EditText concern = ViewUtils.editText(getContext(), "Concern");
        // A width of 0 equals ConstraintLayout's MATCH_CONSTRAINT, so the field stretches between
        // the row start and the close icon.
        concern.setLayoutParams(new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.WRAP_CONTENT));
        concern.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ImageView close = ViewUtils.imageView(getContext(), R.mipmap.ic_close);
        // Each close icon removes only the row captured in its lambda.
        close.setOnClickListener(img -> concernContainer.removeView(constraintLayout));

        constraintLayout.addView(concern);
        constraintLayout.addView(close);

        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        set.connect(concern.getId(), ConstraintSet.START, constraintLayout.getId(),
                ConstraintSet.START);
        set.connect(concern.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        set.connect(concern.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        set.connect(concern.getId(), ConstraintSet.END, close.getId(),
                ConstraintSet.START);

        set.connect(close.getId(), ConstraintSet.START, concern.getId(),
                ConstraintSet.END);
        set.connect(close.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        set.connect(close.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        set.connect(close.getId(), ConstraintSet.END, constraintLayout.getId(),
                ConstraintSet.END);

        set.applyTo(constraintLayout);

        concernContainer.addView(constraintLayout);
        return constraintLayout;
    }

    @Override
    public boolean isFormInvalid() {
        TextView invalidView = null;
        String errorMessage = null;

        // The checks run in order (mentor, trainee, period, location) and stop at the first
        // failure, so only one error is shown at a time.
        if (mentor.valueId().isEmpty()) {
            invalidView = mentor;
            errorMessage = "Invalid user entered";
        } else if (trainee.valueId().isEmpty()) {
            invalidView = trainee;
            errorMessage = "Invalid user entered";
        } else if ("Select Period".equals(period.getSelectedItem())) {
            // A Spinner is not a TextView, so the error is set on a sibling view with id error
            // inside the spinner's parent.
            invalidView = ((ViewGroup) period.getParent()).findViewById(R.id.error);
            errorMessage = "Select a valid period";
        } else if (location.getText().toString().trim().isEmpty()) {
            invalidView = location;
            errorMessage = "Location value is required";
        }

        boolean isInvalid = null != invalidView;
        if (isInvalid) {
            invalidView.getParent().requestChildFocus(invalidView, invalidView);
            invalidView.setError(errorMessage);
            invalidView.requestFocus();
        }
        return isInvalid;
    }

    @Override
    public String generateJson() {
        OnJobTraining training = new OnJobTraining(SessionUtils.getSite(getContext()));

        training.setMentor(mentor.valueId());
        training.setTrainee(trainee.valueId());
        training.setPeriod(period.getSelectedItem().toString());
        training.setRating(rating.getText().toString());
        training.setLocation(location.getText().toString());
        // The field holds only a day, so the current time of day is added, read in the device zone
        // and converted to UTC. For example, 01:00 local at UTC+8 becomes 17:00 UTC on the
        // previous day.
        training.setDate(Constants.Format.NEW_DATE.parse(date.getText().toString(), LocalDate::from)
                .atTime(LocalTime.now())
                .atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC)
                .toLocalDateTime());

        training.setImages(images());

        // Reads the first COMPETENCY_LIST.size() rows by index, pairing each label's text with the
        // text of its selected spinner entry.
        training.setCompetencyList(IntStream.range(0, COMPETENCY_LIST.size())
                .mapToObj(idx -> (ViewGroup) competencyContainer.getChildAt(idx))
                .map(viewGroup -> {
                    TextView textView = (TextView) viewGroup.getChildAt(0);
                    Spinner progress = (Spinner) ((ViewGroup) viewGroup.getChildAt(1)).getChildAt(0);

                    String competency = textView.getText().toString();
                    String progressText = progress.getSelectedItem().toString();

                    return new OnJobTraining.Competency(competency, progressText);
                })
                .collect(Collectors.toList()));

        // Empty concerns are dropped. The text is not trimmed, so a concern made only of spaces is
        // kept.
        training.setConcernList(IntStream.range(0, concernContainer.getChildCount())
                .mapToObj(idx -> (ViewGroup) concernContainer.getChildAt(idx))
                .map(viewGroup -> {
                    EditText editText = (EditText) viewGroup.getChildAt(0);
                    return editText.getText().toString();
                })
                .filter(concern -> !concern.isEmpty())
                .collect(Collectors.toList()));

        return training.toString();
    }

    @Override
    public void updateForm(JSONObject data, boolean editable) throws JSONException {

        // Both sources are opened before the try block and closed in finally, even if a JSON key
        // is missing or a lookup throws.
        UserDataSource userDataSource = new UserDataSource(getContext());
        userDataSource.open();

        SiteDataSource siteDataSource = new SiteDataSource(getContext());
        siteDataSource.open();

        try {
            updateField(site, siteDataSource.search(data.getString("siteId")), editable);

            // The stored ids are turned back into display names for the autocomplete fields.
            updateField(mentor, userDataSource.searchById(data.getString("mentorId"))
                    .getDisplayName(), editable);
            updateField(trainee, userDataSource.searchById(data.getString("traineeId"))
                    .getDisplayName(), editable);
            updateField(period, data.getString("trainingPeriod"), editable);
            updateField(location, data.getString("location"), editable);
            updateField(rating, data.getString("overallRating"), editable);

            ZoneOffset utc = ZoneOffset.UTC;
            ZoneId local = ZoneId.systemDefault();

            // Same conversion as in generateJson, reversed: the stored UTC value is shifted to the
            // device zone, and only its date part is shown.
            ZonedDateTime dateTime = LocalDateTime
                    .from(Constants.Format.NEW_DATE_TIME.parse(data.getString("trainingDate")))
                    .atOffset(utc)
                    .atZoneSameInstant(local);

            updateField(date, Constants.Format.NEW_DATE.format(dateTime), editable);

            ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(editable);

            JSONArray idArray = data.getJSONArray("images");
            for (int idx = 0; idx < idArray.length(); idx++) {
                proxyImage(idArray.getJSONObject(idx).getString("id"));
            }
            // The competency rows are rebuilt from the record, so their labels come from the
            // stored data rather than from COMPETENCY_LIST. A fresh adapter is created because the
            // one from onCreateView was local to that method.
            competencyContainer.removeAllViews();
            ArrayAdapter<CharSequence> progressArrayAdapter = ArrayAdapter
                    .createFromResource(getContext(), R.array.progress, R.layout.spinner_dropdown_item);

            JSONArray progressData = data.getJSONObject("trainingProgress").getJSONArray("data");

            for (int idx = 0; idx < progressData.length(); idx++) {
                JSONObject json = progressData.getJSONObject(idx);

                ViewGroup competencyViewGroup = createCompetency(json.getString("competency"),
                        progressArrayAdapter);
                updateField((Spinner) ((ViewGroup) competencyViewGroup.getChildAt(1)).getChildAt(0),
                        json.getString("progress"), editable);
            }

            ((ViewGroup) concernContainer.getParent()).findViewById(R.id.add_concern).setEnabled(editable);
            // Removes the default blank concern row before adding the stored concerns.
            concernContainer.removeAllViews();

            JSONArray concernData = data.getJSONObject("areasOfConcern").getJSONArray("data");

            for (int idx = 0; idx < concernData.length(); idx++) {
                ViewGroup viewGroup = createConcern();
                updateField((EditText) viewGroup.getChildAt(0),
                        concernData.getString(idx), editable);
                // Disabling the close icon keeps stored concerns from being removed when the form
                // is read-only.
                viewGroup.getChildAt(1).setEnabled(editable);
            }
        } finally {
            userDataSource.close();
            siteDataSource.close();
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.ON_JOB_TRAINING_URL;
    }
}
