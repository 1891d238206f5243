/*
 * Fetches the clocking points for the session's site, shows one row per point with a camera button
 * and a scan status icon, and posts the points the user has clocked. onCreateView starts
 * ClockingPointRequest, whose result goes to updateValues, which fills barcodeData and the plan
 * spinner and calls createClockingPoint once per point. Camera and QR results arrive in
 * onActivityResult, which updates the three maps keyed by row tag and stores them through
 * SessionUtils so createClockingPoint can restore them. Submit runs performSubmit, then isInvalid,
 * then confirmFirst or actualSubmit, which hands a hand-built JSON body to ClockingSubmit.
 */
package com.jalbevo.lss.fragment.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.to.ImageDetails;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.StringUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseFeatureFragment}
 * Output: None
 * Child Fragments: None
 */
public class ClockingFragment extends BaseFeatureFragment {
    private static final String TAG = "ClockingFragment";
    /**
     * Holds one "from - to" string per plan; the selected string is sent as planTime.
     */
    private Spinner clockingPlans;
    /**
     * One ConstraintLayout row per clocking point, tagged with its "_id"; child order details,
     * reason, capture, check, focusHolder is read by index in isInvalid, actualSubmit and
     * onActivityResult.
     */
    private ViewGroup itemContainer;
    /**
     * QR contents per point, filled in the same loop that adds rows, so index i matches row i of
     * itemContainer; null until the fetch succeeds.
     */
    private String[] barcodeData;
    /**
     * 1-based row position set by a row's camera click; onActivityResult subtracts 1 to find the
     * row.
     */
    private int selectedItem;
    /**
     * Row id to the UTC time of its latest image capture or scan.
     */
    private Map<String, String> changeTime = new HashMap<>();
    /**
     * Row id to the captured image as a string; a key here marks the point as photographed and
     * makes a reason required.
     */
    private Map<String, String> imagesCaptured = new HashMap<>();
    /**
     * Ids of rows whose QR code matched a scan.
     */
    private Set<String> barcodesScanned = new HashSet<>();

    /**
     * {@link AsyncTask} for fetching clocking point details
     * Displays clocking plans
     * Creates each clocking point
     */
    private class ClockingPointRequest extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // GET to the clocking points endpoint with the session's site appended, sent as the
            // session user.
            return HttpUtils.getRequest(Constants.EndPoints.Feature.CLOCKING_POINTS_URL + SessionUtils.getSite(getContext()),
                    SessionUtils.getUser(getContext()));
        }

        @Override
        public void onPostExecute(Map<String, String> map) {
            // When no listener is attached by the time the response arrives, the result is dropped
            // and no rows are built.
            if (listener == null) {
                return;
            }

            listener.onProcessComplete();

            final String json = map.get("result");
            if ("success".equals(map.get("status")) && JsonUtils.isSuccess(json)) {
                updateValues(json);
            } else {
                // If the transport succeeded but the JSON is not a success, the text comes from
                // getSuccess, otherwise from getError.
                String text = "success".equals(map.get("status")) ?
                        JsonUtils.getSuccess(json) :
                        JsonUtils.getError(json);

                failurePopup(text, null);
            }
        }
    }

    /**
     * {@link AsyncTask} for making the actual submission of details to the server
     * Once complete, stored clocking data is cleared from the app
     */
    private class ClockingSubmit extends AsyncTask<Void, Void, Map<String, String>> {
        /**
         * JSON body built by actualSubmit, posted unchanged.
         */
        private final String requestBody;

        private ClockingSubmit(String requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            return HttpUtils.postRequest(SessionUtils.getUser(getContext()),
                    requestBody,
                    Constants.EndPoints.Feature.CLOCKING_URL);
        }

        @Override
        public void onPostExecute(Map<String, String> map) {
            // Stored clocking details are cleared before the listener check, so a successful
            // submit clears them even with no listener attached.
            if (Constants.SUCCESS.equals(map.get(Constants.STATUS)) && JsonUtils.isSuccess(map.get(Constants.RESULT))) {
                SessionUtils.clearClockingDetails(getContext());
            }

            if (listener == null) {
                return;
            }

            listener.onProcessComplete();
            // On success the popup's dismiss callback ends the feature; errors only show a failure
            // popup and keep the entered data.
            HttpUtils.handleResponse(map, result -> successPopup(result, dialog -> listener.onFeatureComplete()),
                    error -> failurePopup(error, null));
        }
    }

    /**
     * {@link View.OnClickListener} for QR Code Scanner button
     * Opens the scanner view
     */
    private void accessScanner() {
        // Restricted to QR formats; the result comes back through onActivityResult with
        // IntentIntegrator.REQUEST_CODE.
        new IntentIntegrator(this).initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    /**
     * {@link View.OnClickListener} for Submit button
     * Determines if the submission will be complete or partial
     */
    private void performSubmit() {
        // Validation runs first; a row with an image but no reason stops the submit and shows an
        // error on that row.
        if (isInvalid()) {
            return;
        }

        // A row counts as clocked when it has an image or a matched scan, the same filter
        // actualSubmit applies.
        final long clockedDataCount = IntStream.range(0, itemContainer.getChildCount())
                .filter(index -> {
                    ViewGroup item = (ViewGroup) itemContainer.getChildAt(index);
                    final String id = item.getTag().toString();
                    return imagesCaptured.containsKey(id) || barcodesScanned.contains(id);
                })
                .count();

        // With 5 rows, a count of 0 fails, 5 submits directly, and 3 asks to confirm a partial
        // submit of 3 values.
        if (clockedDataCount == 0) {
            failurePopup("Partial submit requires at least one clocked point", null);
        } else if (itemContainer.getChildCount() == clockedDataCount) {
            actualSubmit();
        } else {
            confirmFirst((int) clockedDataCount);
        }
    }

    /**
     * Shows a dialog requesting confirmation to submit partial data
     *
     * @param count number of clocked points to be submitted
     */
    private void confirmFirst(int count) {
        final Context context = getContext();
        final View dialogView = ViewUtils.confirmDisplay(context,
                getLayoutInflater(),
                (ViewGroup) getView(),
                "Are you sure you want to do partial submit of " + count + " value(s)?");
        final AppCompatDialog dialog = ViewUtils.dialog(context, dialogView, null);

        // The footer's first child holds two buttons: index 0 only dismisses, index 1 dismisses
        // and submits.
        final ViewGroup footerWrapper = dialogView.findViewById(R.id.footer);
        ((Button) ((ViewGroup) footerWrapper.getChildAt(0)).getChildAt(0)).setOnClickListener(v -> dialog.dismiss());
        ((Button) ((ViewGroup) footerWrapper.getChildAt(0)).getChildAt(1)).setOnClickListener(v -> {
            dialog.dismiss();
            actualSubmit();
        });

        dialog.show();
    }

    /**
     * Creates required data for submission (JSON)
     * Delegates the task to the worker thread
     */
    private void actualSubmit() {
        // Collects image entries; each entry's position becomes the imageIndex written into its
        // clocking point.
        List<String> images = new ArrayList<>(itemContainer.getChildCount());

        List<String> clockingData = IntStream.range(0, itemContainer.getChildCount())
                .mapToObj(index -> (ViewGroup) itemContainer.getChildAt(index))
                .filter(item ->
                {
                    final String id = item.getTag().toString();
                    return imagesCaptured.containsKey(id) || barcodesScanned.contains(id);
                })
                .map(item ->
                {
                    final String id = item.getTag().toString();
                    final boolean scanned = barcodesScanned.contains(id);
                    final String image = imagesCaptured.get(id);

                    // Each point is a JSON object built by string formatting, e.g.
                    // {"scanned":true, "qrId":"a1", "dateTime":"<time>"; the closing brace is
                    // added below.
                    String data = String.format(Locale.US, "{\"scanned\":%s, \"qrId\":\"%s\", \"dateTime\":\"%s\"", scanned, id, changeTime.get(id));

                    if (image != null) {
                        final EditText reason = (EditText) item.getChildAt(1);
                        // imageIndex is read before the add, so the first image gets 0 and the
                        // second 1; JSONObject.quote escapes and quotes the reason text.
                        data += ", \"imageIndex\":" + images.size() + ", \"reason\":" + JSONObject.quote(reason.getText().toString());
                        images.add(new ImageDetails(image, id + ".png", "image/png").toString());
                    }

                    // Closes the object opened by the format string, whether or not image fields
                    // were appended.
                    data += "}";

                    return data;
                })
                .collect(Collectors.toList());

        // List.toString joins elements with ", " inside brackets, so clockingData becomes an array
        // of the object strings above; images is inlined the same way through
        // ImageDetails.toString.
        final String requestBody = "{\"siteId\":\"" + SessionUtils.getSite(getContext()) + "\", " +
                "\"planTime\":\"" + clockingPlans.getSelectedItem().toString() + "\", " +
                "\"clockingData\":" + clockingData + ", " +
                "\"images\":" + images + "}";

        // Runs on the thread pool executor instead of AsyncTask's default serial executor.
        new ClockingSubmit(requestBody).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks that every clocking point with a captured image has a reason
     * Shows the error on the first failing clocking point
     *
     * @return true if validation failed
     */
    private boolean isInvalid() {
        boolean invalid = false;
        TextView errorView = null;
        String errorText = null;
        for (int index = 0; index < itemContainer.getChildCount(); index++) {
            ViewGroup item = (ViewGroup) itemContainer.getChildAt(index);
            // Child 4 is the focus holder that carries the error; its old error is cleared as each
            // row is visited.
            TextView focusHolder = (TextView) item.getChildAt(4);
            focusHolder.setError(null);
            final String id = item.getTag().toString();
            // Only photographed rows need a reason, and whitespace alone counts as empty.
            if (imagesCaptured.containsKey(id)
                    && ((EditText) item.getChildAt(1)).getText().toString().trim().isEmpty()) {
                errorText = "Provide reason for image";
                errorView = focusHolder;
                invalid = true;
            }
            // Stops at the first failing row, so only one error is shown per attempt.
            if (invalid) {
                break;
            }
        }

        if (invalid) {
            // The parent is told the holder wants focus before the error is set and focus is
            // requested on it.
            errorView.getParent().requestChildFocus(errorView, errorView);
            errorView.setError(errorText);
            errorView.requestFocus();
        }

        return invalid;
    }

    /**
     * {@link Fragment} implementation
     *
     * @param inflater           default
     * @param container          default
     * @param savedInstanceState default
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_clocking, container, false);

        clockingPlans = layout.findViewById(R.id.cl_plan);
        itemContainer = layout.findViewById(R.id.cl_container);

        //Set app user
        TextView name = layout.findViewById(R.id.name);
        // Shows the session user's display name in the header.
        name.setText(SessionUtils.getUser(getContext()).getDisplayName());

        //Get Clocking Details
        new ClockingPointRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Both buttons route through the methods above; camera buttons are attached per row in
        // createClockingPoint.
        layout.findViewById(R.id.barcode_scan).setOnClickListener(v -> accessScanner());
        layout.findViewById(R.id.submit).setOnClickListener(v -> performSubmit());

        return layout;
    }

    /**
     * {@link Fragment} implementation
     * Handles captured image and received data from QR Code
     * Updates {@link ImageView} accordingly
     *
     * @param requestCode default
     * @param resultCode  default
     * @param data        default
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_CAMERA) && (resultCode == Activity.RESULT_OK)) {
            // The camera returns its picture as a Bitmap under the "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // selectedItem is 1-based, so a click on the third row (position 3) selects child 2.
            ViewGroup item = (ViewGroup) itemContainer.getChildAt(selectedItem - 1);
            final String id = item.getTag().toString();
            // Local time is given the system zone's current offset and converted to UTC, e.g.
            // 10:00 at +02:00 becomes 08:00.
            changeTime.put(id, LocalDateTime.now()
                    .atOffset(ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))
                    .atZoneSameInstant(ZoneOffset.UTC)
                    .format(Constants.Format.NEW_DATE_TIME));
            imagesCaptured.put(id, StringUtils.toString(bitmap));
            // Persists image, scan flag and time so createClockingPoint can restore this row after
            // the fragment is rebuilt.
            SessionUtils.updateClockingDetails(getContext(), id, barcodesScanned.contains(id), imagesCaptured.get(id), changeTime.get(id));
            ImageView capture = (ImageView) item.getChildAt(2);
            // Green camera icon marks the row as photographed.
            capture.setColorFilter(getResources().getColor(R.color.app_green, null));

            EditText reason = (EditText) item.getChildAt(1);
            // The reason field appears only after an image exists, and takes focus so the user can
            // type it.
            reason.setVisibility(View.VISIBLE);
            reason.requestFocus();
        } else if ((requestCode == IntentIntegrator.REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Scans that return no raw bytes are ignored without any message.
            if (result != null && result.getRawBytes() != null) {
                final String contents = result.getContents();

                // Finds the first point whose QR contents equal the scanned text; its index is
                // also the row index.
                final OptionalInt first = IntStream.range(0, barcodeData.length)
                        .filter(index -> barcodeData[index].equals(contents))
                        .findFirst();

                if (first.isPresent()) {
                    final int position = first.getAsInt();
                    ViewGroup item = (ViewGroup) itemContainer.getChildAt(position);
                    final String id = item.getTag().toString();
                    changeTime.put(id, LocalDateTime.now()
                            .atOffset(ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))
                            .atZoneSameInstant(ZoneOffset.UTC)
                            .format(Constants.Format.NEW_DATE_TIME));
                    // Rescanning the same code only refreshes the time, since the set keeps one
                    // entry per id.
                    barcodesScanned.add(id);
                    // Passes the existing image, if any, so the stored details keep it next to the
                    // new scan flag.
                    SessionUtils.updateClockingDetails(getContext(), id, true, imagesCaptured.get(id), changeTime.get(id));
                    ImageView check = (ImageView) item.getChildAt(3);
                    check.setColorFilter(getResources().getColor(R.color.app_green, null));
                } else {
                    // Scanned text that matches no point of this site is rejected with a popup.
                    failurePopup("InValid QRCode", null);
                }
            }
        }
    }

    /**
     * Handles result from all fetch from server
     *
     * @param json JSON received from server
     */
    private void updateValues(String json) {
        try {
            // Expects a "data" object holding "clockingPoints" and "planTime" arrays.
            JSONObject dataObject = JsonUtils.parseJson(json).getJSONObject("data");

            JSONArray arr = dataObject.getJSONArray("clockingPoints");
            barcodeData = new String[arr.length()];

            for (int index = 0; index < arr.length(); index++) {
                JSONObject clockingPoint = arr.getJSONObject(index);
                // Contents are stored before the row is built, keeping both in the same order.
                barcodeData[index] = clockingPoint.getJSONObject("qrData").getString("contents");
                createClockingPoint(clockingPoint);
            }

            JSONArray arrPlans = dataObject.getJSONArray("planTime");
            List<String> plans = new ArrayList<>();
            for (int index = 0; index < arrPlans.length(); index++) {
                JSONObject planObj = arrPlans.getJSONObject(index);
                // Each plan shows as "from - to", e.g. "08:00 - 10:00".
                plans.add(planObj.getString("from") + " - " + planObj.getString("to"));
            }

            clockingPlans.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item, plans));
        } catch (Exception e) {
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            listener.onProcessFailure();
        }
    }

    /**
     * {@link BaseFeatureFragment} uses this method to open camera
     */
    @Override
    protected void accessCamera() {
        // Returns without opening the camera when mayRequestCamera returns false.
        if (!mayRequestCamera()) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The picture comes back in onActivityResult under REQUEST_CAMERA.
        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    }

    /**
     * Creates a clocking point depending on values received from server
     * COnstructs and applies constraints manually
     * Elements in a clocking point:
     * {@link TextView} with details
     * {@link EditText} with reason input
     * {@link ImageView} that opens camera
     * {@link ImageView} that shows QR code scan status
     * {@link TextView} that holds focus and shows validation errors
     *
     * @param barcodeJSON details received from server for individual clocking point
     * @throws JSONException if accessing values is problematic
     */
    private void createClockingPoint(JSONObject barcodeJSON) throws JSONException {
        //item container full width, wrapped height, padding 2
        ConstraintLayout item = new ConstraintLayout(getContext());

        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setElevation(5f);
        item.setPadding(2, 2, 2, 2);
        // The server "_id" is the key used for this row in the three maps, stored details and the
        // submitted qrId.
        item.setTag(barcodeJSON.getString("_id"));
        // A nonzero id is needed so the constraint set can connect children to the row.
        item.setId(item.hashCode());

        // Rows are appended in order, so this 1-based position equals the row's index plus one.
        final int position = this.itemContainer.getChildCount() + 1;

        //details text-view with responsively assigned height, skipping the first three parts of the contents
        String contents = barcodeJSON.getJSONObject("qrData").getString("contents");
        // Drops the first three ':'-separated parts, e.g. "a:b:c:d:e" shows "d:e"; exactly three
        // parts shows empty text.
        final String[] split = contents.split(":");
        final StringJoiner joiner = new StringJoiner(":");
        Arrays.stream(split, 3, split.length)
                .forEachOrdered(joiner::add);
        TextView details = ViewUtils.textView(getContext(), joiner.toString());
        // Width 0 lets the constraints stretch the text between the row start and the camera icon.
        details.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        details.setEllipsize(TextUtils.TruncateAt.END);

        //reason for camera click
        EditText reason = ViewUtils.editText(getContext(), "Reason");
        reason.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until an image is captured or restored.
        reason.setVisibility(View.GONE);

        //camera view with responsively assigned width
        ImageView capture = ViewUtils.imageView(getContext(), R.drawable.ic_menu_camera, 30);
        capture.setPadding(5, 5, 5, 5);
        capture.setColorFilter(getResources().getColor(R.color.app_light_grey, null));
        capture.setOnClickListener(v ->
        {
            // Records which row opened the camera, since the result carries no row.
            ClockingFragment.this.selectedItem = position;
            ClockingFragment.this.accessCamera();
        });

        //check view with responsively assigned width
        ImageView check = ViewUtils.imageView(getContext(), R.mipmap.ic_check, 30);
        check.setPadding(5, 5, 5, 5);
        check.setColorFilter(getResources().getColor(R.color.app_disabled, null));

        //extra text-view to take focus from edit-text
        TextView focusHolder = ViewUtils.textView(getContext(), "");
        focusHolder.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        focusHolder.setFocusable(true);
        focusHolder.setFocusableInTouchMode(true);

        // Stored details hold the image ("" when none) at 0, "true" when scanned at 1, and the
        // time at 2.
        final String[] clockingDetails = SessionUtils.getClockingDetails(getContext(), barcodeJSON.getString("_id"));
        if (clockingDetails != null) {
            final String id = barcodeJSON.getString("_id");
            final String image = clockingDetails[0];
            if (!image.isEmpty()) {
                imagesCaptured.put(id, image);
                capture.setColorFilter(getResources().getColor(R.color.app_green, null));
                reason.setVisibility(View.VISIBLE);
            }

            if ("true".equals(clockingDetails[1])) {
                barcodesScanned.add(id);
                check.setColorFilter(getResources().getColor(R.color.app_green, null));
            }

            // The time is restored whether the row had an image, a scan or both.
            changeTime.put(id, clockingDetails[2]);
        }

        // This add order fixes the child indexes 0 to 4 that the other methods read.
        item.addView(details);
        item.addView(reason);
        item.addView(capture);
        item.addView(check);
        item.addView(focusHolder);

        ConstraintSet set = new ConstraintSet();
        // Cloned after the children are added so the set includes their ids.
        set.clone(item);

        // Details, camera, check and focus holder form one horizontal row above the reason field.
        set.connect(details.getId(), ConstraintSet.START, item.getId(), ConstraintSet.START);
        set.connect(details.getId(), ConstraintSet.TOP, item.getId(), ConstraintSet.TOP);
        set.connect(details.getId(), ConstraintSet.BOTTOM, reason.getId(), ConstraintSet.TOP);
        set.connect(details.getId(), ConstraintSet.END, capture.getId(), ConstraintSet.START);

        set.connect(capture.getId(), ConstraintSet.START, details.getId(), ConstraintSet.END);
        set.connect(capture.getId(), ConstraintSet.TOP, item.getId(), ConstraintSet.TOP);
        set.connect(capture.getId(), ConstraintSet.BOTTOM, reason.getId(), ConstraintSet.TOP);
        set.connect(capture.getId(), ConstraintSet.END, check.getId(), ConstraintSet.START);

        set.connect(check.getId(), ConstraintSet.START, capture.getId(), ConstraintSet.END);
        set.connect(check.getId(), ConstraintSet.TOP, item.getId(), ConstraintSet.TOP);
        set.connect(check.getId(), ConstraintSet.BOTTOM, reason.getId(), ConstraintSet.TOP);
        set.connect(check.getId(), ConstraintSet.END, focusHolder.getId(), ConstraintSet.START);

        set.connect(focusHolder.getId(), ConstraintSet.START, check.getId(), ConstraintSet.END);
        set.connect(focusHolder.getId(), ConstraintSet.TOP, item.getId(), ConstraintSet.TOP);
        set.connect(focusHolder.getId(), ConstraintSet.BOTTOM, reason.getId(), ConstraintSet.TOP);
        // The focus holder keeps a margin of 5 from the row's end.
        set.connect(focusHolder.getId(), ConstraintSet.END, item.getId(), ConstraintSet.END, 5);

        // The reason field spans the full width below the details, ending at the row's bottom.
        set.connect(reason.getId(), ConstraintSet.START, item.getId(), ConstraintSet.START);
        set.connect(reason.getId(), ConstraintSet.TOP, details.getId(), ConstraintSet.BOTTOM);
        set.connect(reason.getId(), ConstraintSet.BOTTOM, item.getId(), ConstraintSet.BOTTOM);
        set.connect(reason.getId(), ConstraintSet.END, item.getId(), ConstraintSet.END);

        set.applyTo(item);

        // Rows are added only after constraints are applied, in the order the server listed the
        // points.
        this.itemContainer.addView(item);
    }
}
