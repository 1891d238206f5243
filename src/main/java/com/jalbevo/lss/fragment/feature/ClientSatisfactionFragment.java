/*
 * Validates a client survey form and posts it to the client-satisfaction endpoint. The Send Survey
 * button runs submit, which stops at the first invalid field. Otherwise submit builds a
 * ClientSatisfaction for the session's site from the trimmed inputs and passes its toString output
 * to ClientSatisfactionTask. The task reports start and completion through the base class's
 * FeatureListener and shows a success or failure popup. It skips all of this if the fragment was
 * detached before the response arrived.
 */
package com.jalbevo.lss.fragment.feature;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.to.ClientSatisfaction;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.Map;

/**
 * This class triggers a set of operations before submitting client satisfaction survey
 */
public class ClientSatisfactionFragment extends BaseFeatureFragment {

    private TextInputEditText name;
    private TextInputEditText email;
    private TextInputEditText designation;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_client_satisfaction, container, false);
        name = view.findViewById(R.id.client_name);
        email = view.findViewById(R.id.client_email);
        designation = view.findViewById(R.id.client_designation);
        Button submit = view.findViewById(R.id.submit);
        submit.setText("Send Survey");
        submit.setOnClickListener((i) -> submit());
        return view;
    }

    /**
     * Checks run in the order name, empty email, email format, designation. Each later check is
     * guarded by !error, so only the first failure sets focus and message. Example: an empty name
     * together with a bad email reports only the name.
     */
    private boolean isInvalid() {
        boolean error = false;
        View focus = null;
        String message = null;
        if (name.getText().toString().trim().isEmpty()) {
            error = true;
            focus = name;
            message = "Provide the client name";
        }

        String emailAddress = email.getText().toString().trim();
        // The empty case is checked before the format, so a blank field gets its own message
        // instead of the format one.
        if (!error && emailAddress.isEmpty()) {
            error = true;
            focus = email;
            message = "Provide the client email";
        }

        // Uses Android's built-in email pattern on the trimmed value, which is the same text
        // submit sends.
        if (!error && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            error = true;
            focus = email;
            message = "Provide a valid client email";
        }

        if (!error && designation.getText().toString().trim().isEmpty()) {
            error = true;
            focus = designation;
            message = "Provide the client designation";
        }

        if (error) {
            // The parent scrolls the field into view, then the error is set on it and it takes
            // focus.
            focus.getParent().requestChildFocus(focus, focus);
            ((TextView) focus).setError(message);
            focus.requestFocus();
        }

        return error;
    }

    private void submit() {
        if (isInvalid()) {
            return;
        }

        // Inputs are trimmed again, so the request carries the same values that passed validation.
        String name = this.name.getText().toString().trim();
        String email = this.email.getText().toString().trim();
        String designation = this.designation.getText().toString().trim();
        //Create the complete request body
        ClientSatisfaction cs = new ClientSatisfaction(SessionUtils.getSite(getContext()));
        cs.setName(name);
        cs.setEmail(email);
        cs.setDesignation(designation);

        //serialize the request body
        new ClientSatisfactionTask(cs.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ClientSatisfactionTask extends AsyncTask<Void, Void, Map<String, String>> {

        private String requestBody;

        ClientSatisfactionTask(String requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... aVoid) {
            return HttpUtils.postRequest(SessionUtils.getUser(getContext()), requestBody,
                    Constants.EndPoints.Feature.CLIENT_SATISFACTION_URL);
        }

        @Override
        public void onPostExecute(Map<String, String> result) {
            // listener is null after onDetach; returning here keeps a late response from touching
            // a detached fragment.
            if (listener == null) {
                return;
            }

            listener.onProcessComplete();
            // On success the popup reports onFeatureComplete when dismissed; on failure the popup
            // has no dismiss action.
            HttpUtils.handleResponse(result,
                    (m) -> successPopup(m, (d) -> listener.onFeatureComplete()),
                    (m) -> failurePopup(m, null));
        }
    }
}
