/*
 * Builds and fills the site-visit form: onCreateView wires the inputs and pickers, isFormInvalid
 * gates submission, generateJson turns the inputs into a SiteVisit payload, and updateForm loads a
 * stored record back into the same views. The imageContainer, accessCamera, onSubmitStart, images,
 * proxyImage and updateField members come from BaseFormFragment, so imageContainer must be set
 * here before the base class adds thumbnails to it.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.SiteVisit;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteVisitFragment extends BaseFormFragment {
    private TextView site;
    private DelayAutoCompleteTextView conductor;
    private TextInputEditText date, timeIn, timeOut;
    private Spinner designation;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form_site_visit, container, false);

        site = rootView.findViewById(R.id.site_site);
        conductor = rootView.findViewById(R.id.site_conductor);
        designation = rootView.findViewById(R.id.site_designation);
        date = rootView.findViewById(R.id.site_date);
        timeIn = rootView.findViewById(R.id.site_time_in);
        timeOut = rootView.findViewById(R.id.site_time_out);
        // Assigns the inherited thumbnail container; updateForm later looks up the camera button
        // through this container's parent, so both must sit in the same layout group.
        imageContainer = rootView.findViewById(R.id.site_thumbnails);

        Context context = getContext();

        conductor.setAdapter(new UserAutoCompleteAdapter(context));

        // The date and both times are separate inputs, and generateJson later merges the single
        // date with each time.
        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(timeIn, false);
        ViewUtils.timeUsingPicker(timeOut, false);

        // The designation choices come from the designations array resource; updateForm later sets
        // the chosen value by its text.
        ViewUtils.spinnerDisableFirst(context, designation, getResources().getStringArray(R.array.designations));

        rootView.findViewById(R.id.image_camera).setOnClickListener(view -> accessCamera());
        rootView.findViewById(R.id.submit).setOnClickListener(view -> onSubmitStart());

        return rootView;
    }

    /**
     * Only the conductor is checked: it fails when the autocomplete has no selected user id, e.g.
     * when free text was typed and no suggestion was picked. All other fields pass as entered.
     */
    @Override
    protected boolean isFormInvalid() {
        boolean error = false;
        TextView focusView = null;
        String msg = null;

        if (conductor.valueId().isEmpty()) {
            error = true;
            focusView = conductor;
            msg = "Invalid user entered";
        }

        if (error) {
            // Asks the parent to bring the conductor field into focus before the error is set and
            // focus is requested, so the error message shows on a visible field.
            focusView.getParent().requestChildFocus(focusView, focusView);
            focusView.setError(msg);
            focusView.requestFocus();
            return true;
        }

        return false;
    }

    @Override
    public String generateJson() {
        // The site comes from the session, not from the site TextView, which updateForm only fills
        // for display.
        SiteVisit siteVisit = new SiteVisit(SessionUtils.getSite(getContext()));

        siteVisit.setConductor(conductor.valueId());
        siteVisit.setDesignation(designation.getSelectedItem().toString());
        // Both timestamps reuse the one date field, so time-in and time-out always share the same
        // calendar date in the payload.
        siteVisit.setTimeIn(mergeDateTime(date.getText().toString(), timeIn.getText().toString()));
        siteVisit.setTimeOut(mergeDateTime(date.getText().toString(), timeOut.getText().toString()));

        siteVisit.setImages(images());

        return siteVisit.toString();
    }

    /**
     * Both data sources are opened before any lookup and closed in the finally block, even if a
     * JSON key is missing and getString throws JSONException.
     */
    @Override
    public void updateForm(JSONObject json, boolean editable) throws JSONException {
        UserDataSource userDataSource = new UserDataSource(getContext());
        userDataSource.open();

        SiteDataSource siteDataSource = new SiteDataSource(getContext());
        siteDataSource.open();

        try {
            // The stored siteId and conductedBy values are resolved to display text through the
            // local databases rather than shown as raw ids.
            updateField(site, siteDataSource.search(json.getString("siteId")), editable);

            // If searchById finds no user and returns null, getDisplayName throws, and the finally
            // block still closes both sources.
            updateField(conductor, userDataSource.searchById(json.getString("conductedBy")).getDisplayName(), editable);

            // Stored times are UTC; show them in the device's zone
            ZonedDateTime dateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(json.getString("timeIn"))).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
            // The date field is filled from timeIn only; for example, 22:30 UTC on a device at
            // UTC+2 becomes 00:30 on the next day, so the shown date can differ from the UTC date.
            updateField(date, Constants.Format.NEW_DATE.format(dateTime), editable);
            updateField(timeIn, Constants.Format.NEW_TIME.format(dateTime), editable);

            // timeOut goes through the same UTC-to-device-zone conversion but contributes only its
            // time of day.
            dateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(json.getString("timeOut"))).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());

            updateField(timeOut, Constants.Format.NEW_TIME.format(dateTime), editable);
            ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(editable);
            // Each stored image id is handed to proxyImage, one call per array entry in order; an
            // empty array adds no thumbnails.
            JSONArray imageArray = json.getJSONArray("images");
            for (int i = 0; i < imageArray.length(); i++) {
                proxyImage(imageArray.getJSONObject(i).getString("id"));
            }

            // Designation is set last, by its text value, after the other fields and images.
            updateField(designation, json.getString("designation"), editable);
        } finally {
            userDataSource.close();
            siteDataSource.close();
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.SITE_VISIT_URL;
    }

}
