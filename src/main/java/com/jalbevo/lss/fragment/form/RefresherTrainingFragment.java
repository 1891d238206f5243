/*
 * Builds the refresher-training form. It binds the inflated layout's fields and keeps a list of
 * removable officer rows, then turns the entries into a RefresherTraining whose string form
 * generateJson returns for the endpoint named by urlEndpoint. updateForm works in the other
 * direction: it fills the same fields from a stored JSON record and rebuilds the officer rows,
 * looking up site and user names through local data sources. Both directions rely on each officer
 * row holding its autocomplete at child index 0 and its close icon at index 1, as createOfficer
 * builds them. Dates are sent as UTC and shown in the device's zone.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.RefresherTraining;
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
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefresherTrainingFragment extends BaseFormFragment {

    private TextView site;
    private DelayAutoCompleteTextView conductor;
    private TextInputEditText topic;
    private TextInputEditText date;
    private Spinner duration;

    /**
     * Holds one ConstraintLayout row per officer. generateJson reads the rows in child order, and
     * updateForm clears and rebuilds them.
     */
    private ViewGroup officerContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_form_refresher_training, container, false);

        site = view.findViewById(R.id.refresher_site);
        conductor = view.findViewById(R.id.refresher_conductor);
        topic = view.findViewById(R.id.refresher_topic);
        date = view.findViewById(R.id.refresher_date);
        duration = view.findViewById(R.id.refresher_duration);
        imageContainer = view.findViewById(R.id.refresher_thumbnails);

        officerContainer = view.findViewById(R.id.refresher_officers);

        // The conductor defaults to the signed-in user's display name. The single adapter created
        // next is shared by the conductor field and by every officer row added through the add
        // button.
        conductor.setText(SessionUtils.getUser(getContext()).getDisplayName());
        UserAutoCompleteAdapter autoCompleteAdapter = new UserAutoCompleteAdapter(getContext());
        conductor.setAdapter(autoCompleteAdapter);

        ViewUtils.dateUsingPicker(date);

        View add = view.findViewById(R.id.add_officer);
        add.setOnClickListener(v -> createOfficer(autoCompleteAdapter));
        add.callOnClick(); // Always have atleast one officer row

        view.findViewById(R.id.image_camera).setOnClickListener(v -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());

        return view;
    }

    private ViewGroup createOfficer(UserAutoCompleteAdapter adapter) {

        ConstraintLayout layout = new ConstraintLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Views built in code have no id, and ConstraintSet.connect addresses views by id, so the
        // row takes its identity hash code as its id.
        layout.setId(layout.hashCode());

        DelayAutoCompleteTextView officer = new DelayAutoCompleteTextView(getContext());
        // A width of 0 means match constraints: the field stretches from the row's start to the
        // close icon's start, as connected below.
        officer.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        officer.setHint(R.string.prompt_security_officer);
        officer.setAdapter(adapter);
        officer.setId(officer.hashCode());

        ImageView close = ViewUtils.imageView(getContext(), R.mipmap.ic_close);
        // Removing the whole row also drops its officer from the list, because generateJson walks
        // only the container's current children.
        close.setOnClickListener(v -> officerContainer.removeView(layout));

        // The add order fixes the child indices: the officer field is child 0 and the close icon
        // is child 1. generateJson and updateForm read them by index.
        layout.addView(officer);
        layout.addView(close);

        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        set.connect(officer.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
        set.connect(officer.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        set.connect(officer.getId(), ConstraintSet.END, close.getId(), ConstraintSet.START);
        set.connect(officer.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);

        set.connect(close.getId(), ConstraintSet.START, officer.getId(), ConstraintSet.END);
        set.connect(close.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        set.connect(close.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
        set.connect(close.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        set.applyTo(layout);

        officerContainer.addView(layout);
        return layout;
    }

    @Override
    protected boolean isFormInvalid() {
        boolean invalid = false;
        TextView view = null;
        String msg = null;

        // Neither check guards against an earlier failure, so each one overwrites view and msg.
        // When both conductor and topic fail, only the topic field gets the error and the focus.
        if (conductor.valueId().isEmpty()) {
            invalid = true;
            view = conductor;
            msg = "Invalid user entered";

        }
        if (topic.getText().toString().trim().isEmpty()) {
            invalid = true;
            view = topic;
            msg = "Enter topic of training";

        }
        if (invalid) {
            // Asks the parent to scroll the field into view before the error and focus are set.
            view.getParent().requestChildFocus(view, view);
            view.setError(msg);
            view.requestFocus();
        }

        return invalid;
    }

    @Override
    public String generateJson() {

        RefresherTraining training = new RefresherTraining(SessionUtils.getSite(getContext()));
        training.setConductor(conductor.valueId());
        training.setTopic(topic.getText().toString());

        // The picked date has no time, so the current local time of day is attached before
        // converting to UTC. For example, a date picked at 05:00 in a UTC+8 zone becomes 21:00 UTC
        // on the previous day, while one picked at 09:30 stays on the same day at 01:30 UTC.
        ZonedDateTime zonedDate = LocalDate.from(Constants.Format.NEW_DATE.parse(date.getText().toString())).atTime(LocalTime.now())
                .atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
        training.setDate(zonedDate.toLocalDateTime());

        training.setDuration(duration.getSelectedItem().toString());
        training.setImages(images());

        // Reads child 0 of each row in display order and drops blank or whitespace-only user ids,
        // so empty rows never reach the officer list.
        training.setOfficerList(IntStream.range(0, officerContainer.getChildCount()).mapToObj(value -> (ViewGroup) officerContainer.getChildAt(value))
                .map(viewGroup -> ((DelayAutoCompleteTextView) viewGroup.getChildAt(0)).valueId()).filter(user -> !user.trim().isEmpty()).collect(Collectors.toList()));
        return training.toString();
    }

    @Override
    public void updateForm(JSONObject json, boolean enabled) throws JSONException {

        // Both sources are opened before any lookup. The finally block closes them even when a
        // missing key makes JSONException escape.
        UserDataSource userSource = new UserDataSource(getContext());
        userSource.open();
        SiteDataSource siteSource = new SiteDataSource(getContext());
        siteSource.open();
        try {
            updateField(site, siteSource.search(json.getString("siteId")), enabled);
            updateField(conductor, userSource.searchById(json.getString("conductedBy")).getDisplayName(), enabled);

            updateField(topic, json.getString("trainingTopic"), enabled);
            updateField(duration, json.getString("trainingDuration"), enabled);

            LocalDateTime trainingDate = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(json.getString("trainingDate")));
            // The stored value is read as UTC and shifted to the device zone, and only its date
            // part is shown; this reverses the conversion in generateJson.
            ZonedDateTime converted = trainingDate.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
            updateField(date, Constants.Format.NEW_DATE.format(converted), enabled);

            ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(enabled);
            JSONArray images = json.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                proxyImage(image.getString("id"));
            }

            ((ViewGroup) officerContainer.getParent()).findViewById(R.id.add_officer).setEnabled(enabled);
            // This also clears the default row added in onCreateView, so the form shows exactly
            // the attendees in the record.
            officerContainer.removeAllViews();

            JSONArray officers = json.getJSONArray("attendees");
            for (int i = 0; i < officers.length(); i++) {
                // Rows rebuilt here get a null adapter. Child 1, the close icon, follows the
                // enabled flag.
                ViewGroup view = createOfficer(null);
                updateField(((DelayAutoCompleteTextView) view.getChildAt(0)), userSource.searchById(officers.getString(i)).getDisplayName(), enabled);
                view.getChildAt(1).setEnabled(enabled);
            }
        } finally {
            userSource.close();
            siteSource.close();
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.REFRESHER_TRAINING_URL;
    }
}
