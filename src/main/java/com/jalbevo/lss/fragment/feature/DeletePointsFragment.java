/*
 * Lets the user pick a site from a spinner, downloads that site's clocking points in a background
 * task, shows each point as a row with a remove icon, and deletes a point on the server once the
 * user confirms. onCreateView fills siteIdMap and itemContainer, which the selection listener,
 * updateValues and createClockingPoint read later, so it must run before any fetch. A fetch result
 * goes through updateValues, which clears the container and builds one row per point. Each row's
 * remove icon opens confirm, and a row is removed only after a confirmed delete that the server
 * reports as successful. Both tasks pair listener.onProcessStart with onProcessComplete and drop
 * their result if the listener is gone.
 */
package com.jalbevo.lss.fragment.feature;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.Site;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeletePointsFragment extends BaseFragment {

    /*
     * Logger tag.
     */
    private static final String TAG = "DeletePointsFragment";

    /*
     * Site Id map indexed by Site Names.
     */
    private Map<String, String> siteIdMap;

    /*
     * Container of all the fetched clocking points.
     */
    private ViewGroup itemContainer;

    /**
     * The spinner list puts a placeholder "Select Site" at index 0, ahead of every session site
     * name. The map turns a chosen name back into an id. When two sites share a name, the merge
     * function keeps the first site's id, so either spinner entry fetches that first site.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /*
         * Inflate view.
         */
        View view = inflater.inflate(R.layout.fragment_delete_points, container, false);

        /*
         * Populate spinner with site names.
         */
        Spinner siteSelection = view.findViewById(R.id.sites);

        /*
         * Fetch all the sites from session.
         */
        List<Site> allSites = SessionUtils.getSites(getContext());

        /*
         * Create site map to map site names with site ids for easier id lookups.
         */
        siteIdMap = allSites.stream().collect(Collectors.toMap(Site::getSiteName, Site::getSiteId, (first, second) -> first));

        /*
         * Create a new list comprising all site names including a non selectable default value
         * to guide users.
         */
        List<String> allSiteNames = Stream.concat(
                Stream.of("Select Site"),
                allSites.stream().map(Site::getSiteName)
        ).collect(Collectors.toList());

        /*
         * Show the site names with the first entry disabled.
         */
        ViewUtils.spinnerDisableFirst(getContext(), siteSelection, allSiteNames);

        /*
         * Add site selection listener.
         */
        siteSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The id is looked up by the displayed name, not by position. The placeholder, or any
            // name missing from the map, gives null and stops here. Each valid pick builds a new
            // fetch task because an AsyncTask instance can execute only once.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                /*
                 * Get the selected site id via site name.
                 */
                String siteId = siteIdMap.get(parent.getSelectedItem().toString());

                /*
                 * Ignore invalid values.
                 */
                if (siteId == null) {
                    return;
                }

                /*
                 * Launch asynchronous operation to fetch clocking points marked under the site.
                 */
                new FetchClockingPoints(siteId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Rows from the previously chosen site stay until the next successful fetch clears
            // them.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        /*
         * Container to hold all the fetched clocking points.
         */
        itemContainer = view.findViewById(R.id.barcode_container);

        return view;
    }

    /*
     * Populate the clocking points.
     */
    private void updateValues(String body) {

        // The container is cleared first so a new site's points replace the old rows instead of
        // being appended. The body must hold data.clockingPoints as an array; a missing key throws
        // into the catch below.
        try {
            /*
             * Display clocking points.
             */
            itemContainer.removeAllViews();
            JSONArray clockingPoints =
                    JsonUtils.parseJson(body).getJSONObject("data").getJSONArray("clockingPoints");
            for (int i = 0; i < clockingPoints.length(); i++) {
                // A row that fails to build throws out of the loop, so rows already added stay on
                // screen and later points are not shown.
                createClockingPoint(clockingPoints.getJSONObject(i));
            }
        } catch (Exception e) {
            // Any failure, including a JSON error from a single row, is logged locally and through
            // LoggerUtils, then reported to the host through onProcessFailure.
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            listener.onProcessFailure();
        }
    }

    /*
     * Display clocking point details.
     */
    private void createClockingPoint(JSONObject clockingPoint) throws JSONException {

        /*
         * Extract clocking point details.
         */
        String id = clockingPoint.getString("_id");

        /*
         * Create a new row to hold the UI elements.
         */
        ConstraintLayout layout = new ConstraintLayout(getContext());
        // The row uses LinearLayout params with full width and content height, because it is added
        // straight into itemContainer.
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setElevation(5);
        layout.setPadding(2, 2, 2, 2);
        // The point's server id is kept as the row tag; the delete path uses the captured id
        // variable, not this tag.
        layout.setTag(id);
        // The row gets an id from its hash code so the ConstraintSet below can refer to the parent
        // row by id.
        layout.setId(layout.hashCode());

        /*
         * Titles: QR contents without their first three segments.
         */
        String[] clockingPointDetails = clockingPoint.getJSONObject("qrData").getString("contents").split(":");
        StringJoiner joiner = new StringJoiner(":");
        // Drops the first three colon-separated segments and joins the rest with colons, e.g.
        // contents "a:b:c:d:e" give "d:e". Exactly three segments give an empty title, and fewer
        // make the range call throw, which updateValues catches.
        Arrays.stream(clockingPointDetails, 3, clockingPointDetails.length).forEachOrdered(joiner::add);
        String trimmed = joiner.toString();
        TextView qrText = ViewUtils.textView(getContext(), trimmed);
        // Zero width with both start and end constrained lets the text take the space the remove
        // icon leaves. The end ellipsis shortens long titles instead of pushing the icon off the
        // row.
        qrText.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        qrText.setEllipsize(TextUtils.TruncateAt.END);

        ImageView qrRemove = ViewUtils.imageView(getContext(), R.mipmap.ic_close);
        // Each tap builds a fresh DeleteClockingPoint because a task runs only once. It starts
        // only if the user confirms, and its callback removes just this row after the server
        // reports success.
        qrRemove.setOnClickListener(v -> {
            DeleteClockingPoint deleteClockingPoint = new DeleteClockingPoint(id, () -> {
                itemContainer.removeView(layout);
            });
            confirm(trimmed, () -> deleteClockingPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        });

        /*
         * Add UI elements to container.
         */
        layout.addView(qrText);
        layout.addView(qrRemove);

        /*
         * Constraint the elements.
         */
        ConstraintSet set = new ConstraintSet();
        // clone copies the row's current children so the connections are made against them, and
        // applyTo writes them back. The text sits between the row start and the icon, the icon
        // between the text and the row end, and both are centred vertically.
        set.clone(layout);
        set.connect(qrText.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
        set.connect(qrText.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        set.connect(qrText.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        set.connect(qrText.getId(), ConstraintSet.END, qrRemove.getId(), ConstraintSet.START);
        set.connect(qrRemove.getId(), ConstraintSet.START, qrText.getId(), ConstraintSet.END);
        set.connect(qrRemove.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        set.connect(qrRemove.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        set.connect(qrRemove.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
        set.applyTo(layout);

        /*
         * Add row of clocking point data to the parent layout.
         */
        itemContainer.addView(layout);
    }

    /**
     * Show confirmation dialog.
     */
    private void confirm(String pointDetails, Runnable onSuccess) {
        /*
         * Initiate view
         */
        Context context = getContext();
        LayoutInflater layoutInflater = getLayoutInflater();
        // The fragment's root view is passed as the parent for building the confirm layout. The
        // message adds the trimmed title on its own line.
        ViewGroup container = (ViewGroup)getView();
        String message = "Are you sure you want to delete this point?\n" + pointDetails;
        View view = ViewUtils.confirmDisplay(context, layoutInflater, container, message);

        /*
         * Create dialog.
         */
        AppCompatDialog dialog = ViewUtils.dialog(context, view, null);

        /*
         * Initiate button listeners.
         */
        ViewGroup buttons = view.findViewById(R.id.footer);
        // The buttons are found by position: the footer's first child holds No at index 0 and Yes
        // at index 1. Reordering that layout swaps which action each button triggers.
        Button no = (Button)((ViewGroup) buttons.getChildAt(0)).getChildAt(0);
        Button yes = (Button)((ViewGroup) buttons.getChildAt(0)).getChildAt(1);
        no.setOnClickListener(v -> dialog.dismiss());
        // Yes closes the dialog and then runs the action. No only closes it, so the task that was
        // built is dropped without running.
        yes.setOnClickListener(v -> {
            dialog.dismiss();
            onSuccess.run();
        });

        /*
         * Show dialog box.
         */
        dialog.show();
    }

    /*
     * Async task to fetch clocking points.
     */
    private class FetchClockingPoints extends AsyncTask<Void, Void, Map<String, String>> {

        /**
         * Site id appended to the clocking points URL when the request runs.
         */
        private final String siteId;

        FetchClockingPoints(String siteId) {
            this.siteId = siteId;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        /**
         * Runs off the main thread, sending a GET for the site's points with the session user.
         */
        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            /*
             * Execute get request.
             */
            return HttpUtils.getRequest(Constants.EndPoints.Feature.CLOCKING_POINTS_URL + this.siteId,
                    SessionUtils.getUser(getContext()));
        }

        @Override
        public void onPostExecute(Map<String, String> response) {

            /*
             * Possible on rotation.
             */
            if(listener == null) {
                return;
            }

            /*
             * Inform listener.
             */
            listener.onProcessComplete();

            /*
             * Process response and determine success.
             */
            String body = response.get("result");
            // Completion is reported before the result is checked, so every onProcessStart is
            // matched. A failure is either a transport status other than "success" or a body that
            // JsonUtils does not treat as successful. When the transport succeeded, the popup
            // title comes from getSuccess of the body; otherwise it comes from getError.
            if(!"success".equals(response.get("status")) || !JsonUtils.isSuccess(body)) {

                String errorTitle = "success".equals(response.get("status")) ?
                        JsonUtils.getSuccess(body) : JsonUtils.getError(body);
                // The popup has no dismiss handler here, so a failed fetch leaves the fragment and
                // any earlier rows in place.
                failurePopup(errorTitle, null);
                return;
            }

            /*
             * Populate clocking points.
             */
            updateValues(body);
        }
    }

    /*
     * Async task to delete clocking point.
     */
    private class DeleteClockingPoint extends AsyncTask<Void, Void, Map<String, String>> {

        /**
         * Server id of the point to delete, and the action that removes its row once the server
         * confirms.
         */
        private final String pointId;
        private final Runnable callback;

        DeleteClockingPoint(String pointId, Runnable callback) {
            this.pointId = pointId;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        /**
         * Unlike the fetch, the DELETE request is given the context rather than the session user.
         */
        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            /*
             * Execute clocking point delete request.
             */
            return HttpUtils.deleteRequest(Constants.EndPoints.Feature.CLOCKING_POINTS_DELETE_URL + this.pointId,
                    getContext());

        }

        @Override
        public void onPostExecute(Map<String, String> response) {
            /*
             * Possible on rotation.
             */
            if(DeletePointsFragment.this.listener == null) {
                return;
            }

            /*
             * Inform listener.
             */
            listener.onProcessComplete();
            // handleResponse decides success: only the success branch runs the callback, so on
            // failure the row stays and a popup shows the message.
            HttpUtils.handleResponse(response, result -> callback.run(), message -> failurePopup(message, null));
        }
    }
}
