/*
 * Handles the officer feedback form. onCreateView binds the site, contact and comments views and
 * wires the submit button to the inherited onSubmitStart. generateJson takes the site from the
 * session and only the contact and comments from the fields. updateForm shows a stored record and
 * resolves its site id to display text through SiteDataSource.
 */
package com.jalbevo.lss.fragment.form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.to.OfficerFeedback;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow user to complete the officer-feedback-form.
 * Corresponding to entity {@link OfficerFeedback}.
 */
public class OfficerFeedbackFragment extends BaseFormFragment {

    /**
     * Only updateForm fills this view; generateJson ignores it and uses the session site instead.
     */
    private TextView site;
    private TextInputEditText contact;
    private TextInputEditText comments;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_officer_feedback, parent, false);

        site = view.findViewById(R.id.officer_site);
        contact = view.findViewById(R.id.officer_contact);
        comments = view.findViewById(R.id.officer_comments);

        view.findViewById(R.id.submit).setOnClickListener(btn -> this.onSubmitStart());

        return view;
    }

    @Override
    public String generateJson() {
        // The site comes from the session rather than from the site view.
        OfficerFeedback feedback = new OfficerFeedback(SessionUtils.getSite(getContext()));

        feedback.setContact(contact.getText().toString());
        feedback.setComments(comments.getText().toString());

        return feedback.toString();
    }

    @Override
    public void updateForm(JSONObject data, boolean editable) throws JSONException {
        // The data source is opened just for this one lookup and closed once the site text is set.
        SiteDataSource siteDataSource = new SiteDataSource(getContext());
        siteDataSource.open();
        updateField(site, siteDataSource.search(data.getString("siteId")), editable);

        siteDataSource.close();

        updateField(contact, data.getString("contactNo"), editable);
        updateField(comments, data.getString("comments"), editable);
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.OFFICER_FEEDBACK_URL;
    }
}
