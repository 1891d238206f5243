/*
 * Shows a form for logging an occurrence with a date, time, subject and details. Date and time get
 * pickers attached through ViewUtils, and the submit button calls onSubmitStart. isFormInvalid
 * requires the subject and details. generateJson merges date and time into one value on a
 * PostOccurrence built with the session's site and returns its string form, while updateForm
 * ignores its input.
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
import com.jalbevo.lss.to.PostOccurrence;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;

import org.json.JSONObject;

public class PostOccurrenceFragment extends BaseFormFragment {
    private TextInputEditText date;
    private TextInputEditText time;
    private TextInputEditText subject;
    private TextInputEditText occurrence;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_occurrence, container, false);
        date = view.findViewById(R.id.post_date);
        time = view.findViewById(R.id.post_time);
        subject = view.findViewById(R.id.post_subject);
        occurrence = view.findViewById(R.id.post_occurrence);
        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(time);
        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());
        return view;
    }

    @Override
    public boolean isFormInvalid() {
        boolean invalid = false;
        String inputError = "";
        TextView invalidView = null;

        if (subject.getText().toString().trim().isEmpty()) {
            inputError = "Provide subject";
            invalid = true;
            invalidView = subject;
        }

        if (!invalid && occurrence.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = occurrence;
        }

        // Scrolls the failing field into view, shows the message on it and focuses it.
        if (invalid) {
            invalidView.getParent().requestChildFocus(invalidView, invalidView);
            invalidView.setError(inputError);
            invalidView.requestFocus();
        }
        return invalid;
    }

    @Override
    public String generateJson() {
        PostOccurrence postOccurrence = new PostOccurrence(SessionUtils.getSite(getContext()));
        postOccurrence.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
        postOccurrence.setSubject(subject.getText().toString());
        postOccurrence.setOccurrence(occurrence.getText().toString());
        return postOccurrence.toString();
    }

    @Override
    public void updateForm(JSONObject jsonObject, boolean editable) {
        // do nothing
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.POST_OCCURRENCE_URL;
    }
}
