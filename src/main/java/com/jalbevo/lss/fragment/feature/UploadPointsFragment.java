/*
 * Collects QR codes scanned for a chosen site and posts them in one request. Each accepted scan in
 * onActivityResult appends the JSON-quoted content to barcodeList and adds a green check icon to
 * scanContainer, so the icons mirror the codes held. Submit first runs isInvalid, which demands a
 * site id from the autocomplete field and at least one scan. It then builds the body by hand and
 * sends it on ClockingSubmit, whose result shows either a success popup that completes the feature
 * or a failure popup.
 */
package com.jalbevo.lss.fragment.feature;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.User;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.SiteAutoCompleteAdapter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * uploads clocking points for a site, scanned as qr codes, to the server.
 */
public class UploadPointsFragment extends BaseFeatureFragment {

    /**
     * text view for site input
     */
    private DelayAutoCompleteTextView siteView;

    /**
     * parent container for adding barcode images
     */
    private ViewGroup scanContainer;

    /**
     * list of barcode strings scanned
     */
    private List<String> barcodeList = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_points, container, false);
        this.siteView = view.findViewById(R.id.site_name);
        this.scanContainer = view.findViewById(R.id.container);
        this.siteView.setAdapter(new SiteAutoCompleteAdapter(getContext()));

        View barcodeView = view.findViewById(R.id.barcode);
        // Scans are limited to QR code formats, and the scanner's answer returns through
        // onActivityResult under IntentIntegrator.REQUEST_CODE.
        barcodeView.setOnClickListener(v -> new IntentIntegrator(this).initiateScan(IntentIntegrator.QR_CODE_TYPES));

        View submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(view1 -> performSubmit());
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Results without raw bytes are skipped, so they add neither a list entry nor an icon.
            if (result != null && result.getRawBytes() != null) {
                // Quoting each code lets the list's toString produce a JSON array, e.g. scans ab
                // and c give ["ab", "c"]. The same code scanned twice is added twice, and nothing
                // in this class removes an entry or icon once added.
                barcodeList.add(JSONObject.quote(result.getContents()));

                ImageView imageView = ViewUtils.imageView(getContext(), R.mipmap.ic_check, 60);
                imageView.setPadding(5, 5, 5, 5);
                imageView.setColorFilter(getResources().getColor(R.color.app_green, null));
                scanContainer.addView(imageView);
            }
        }
    }

    /**
     * clocking data point upload, post form validation.
     */
    private void performSubmit() {
        if (isInvalid()) return;

        // With site id 12 and the codes above, the body reads {"siteId":"12", "qrCodes":["ab",
        // "c"]}.
        String userRequest = "{" +
                "\"siteId\":\"" + siteView.valueId() + "\", " +
                "\"qrCodes\":" + barcodeList +
                "}";

        new ClockingSubmit(userRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * basic form validation / point upload specific details.
     *
     * @return {@code true} for invalid
     */
    private boolean isInvalid() {
        boolean error = false;
        View focus = null;
        String message = null;
        // Checks run in order and stop at the first failure, so only one message is shown at a
        // time.
        if (siteView.valueId().isEmpty()) {
            focus = siteView;
            message = "Enter a valid Site";
            error = true;
        }

        if (!error && barcodeList.isEmpty()) {
            focus = siteView;
            message = "At least scan a barcode to upload";
            error = true;
        }

        // Both errors are shown on the site field: requestChildFocus scrolls it into view, then
        // setError shows the message.
        if (error) {
            focus.getParent().requestChildFocus(focus, focus);
            ((TextView) focus).setError(message);
            focus.requestFocus();
        }
        return error;
    }

    /**
     * client side wrapper for upload clocking points for the user.
     */
    private class ClockingSubmit extends AsyncTask<Void, Void, Map<String, String>> {

        private final String requestBody;

        private ClockingSubmit(String requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the post; the onProcessStart call pairs with
            // onProcessComplete in onPostExecute.
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            User user = SessionUtils.getUser(getContext());
            return HttpUtils.postRequest(user, requestBody, Constants.EndPoints.Feature.CLOCKING_POINTS_UPLOAD_URL);
        }

        @Override
        public void onPostExecute(Map<String, String> result) {
            // Returns early when listener is null, so a response that arrives with no listener
            // touches no UI.
            if (listener == null)
                return;

            listener.onProcessComplete();
            // handleResponse picks one of the two callbacks. On success the popup's callback calls
            // onFeatureComplete; the failure popup gets no callback.
            HttpUtils.handleResponse(result,
                    message -> successPopup(message, dialog -> listener.onFeatureComplete()),
                    message -> failurePopup(message, null)
            );
        }
    }
}
