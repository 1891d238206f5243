/*
 * Shows the user's leave balances using two chained server calls. onCreateView starts
 * VacationTypes, and its response goes to updateVacations, which builds a code-to-description map
 * before starting VacationBalance. That order matters because updateBalance looks up each balance
 * key in the map to get the row heading. For each leave type in the first balance record,
 * updateBalance builds a ConstraintLayout row with the description on top and Assigned and Used
 * label/value pairs beneath, then appends it to balanceContainer. Errors are logged and reported
 * to the listener, with a popup everywhere except updateBalance.
 */
package com.jalbevo.lss.fragment.feature;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.User;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.webservice.VacationTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * vacation balance based on leave type
 */
public class VacationBalanceFragment extends BaseFeatureFragment {

    private static final String TAG = "VacationBalanceFragment";

    /**
     * Maps leave type code to description. It is rebuilt on each updateVacations call and read
     * only by updateBalance.
     */
    private Map<String, String> vacationTypeIds;

    /**
     * vacation balance container
     */
    private ViewGroup balanceContainer;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vacation_balance, container, false);
        balanceContainer = view.findViewById(R.id.balance_container);
        // Balances load only after the types response arrives, because the callback starts the
        // second request.
        new VacationTypes(TAG, SessionUtils.getUser(getContext()), null, this::updateVacations)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * after getting all valid vacation type from the server, we try to setup the vacation balance fragment.
     * {@link VacationTypes}
     *
     * @param data response json string from server.
     */
    private void updateVacations(String data) {
        try {
            vacationTypeIds = new HashMap<>();
            // Expects data to be an array of objects with code and description; a repeated code
            // keeps its last description.
            JSONArray array = JsonUtils.parseJson(data).getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                vacationTypeIds.put(object.getString("code"), object.getString("description"));
            }
            // Starting the balance fetch only after the map is filled ensures descriptions exist
            // when the rows are built.
            new VacationBalance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            failurePopup(Constants.UNEXPECTED_ERROR, dialog -> listener.onProcessFailure());
        }
    }

    /**
     * setup balance for the vacation type.
     *
     * @param data response json string from server.
     */
    private void updateBalance(String data) {
        try {
            // Only the first element of data is read. Its vacationBalance object is keyed by type
            // code, e.g. {"AL":{"assignedBalance":"20","usedBalance":"5"}} yields one row. Rows
            // follow the keys() iteration order.
            JSONObject jsonObject = JsonUtils.parseJson(data)
                    .getJSONArray("data")
                    .getJSONObject(0)
                    .getJSONObject("vacationBalance");

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String type = iterator.next();
                // A code missing from vacationTypeIds gives a null description, which is passed
                // straight to the title view.
                String description = vacationTypeIds.get(type);
                JSONObject vacationBalance = jsonObject.getJSONObject(type);

                ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
                constraintLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                constraintLayout.setPadding(0, 5, 0, 5);
                // ConstraintSet links views by id, so the row takes its hashCode as its id.
                constraintLayout.setId(constraintLayout.hashCode());

                TextView title = ViewUtils.textView(getContext(), description);
                title.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                title.setPadding(0, 0, 0, 5);
                title.setTextColor(getResources().getColor(R.color.app_dark_grey, null));
                title.setTextAppearance(R.style.TextAppearanceBoldLarge);

                // In ConstraintLayout a width of 0 means match constraints, so the Assigned label
                // and Used value stretch to fill the space their neighbours leave. The Assigned
                // value and Used label stay fixed at 150 px.
                TextView assignedLabel = generateTextLabel("Assigned", 0);
                TextView assignedValue = generateValueField(vacationBalance.getString("assignedBalance"), 150);
                TextView usedLabel = generateTextLabel("Used", 150);
                TextView usedValue = generateValueField(vacationBalance.getString("usedBalance"), 0);

                constraintLayout.addView(title);
                constraintLayout.addView(assignedLabel);
                constraintLayout.addView(assignedValue);
                constraintLayout.addView(usedLabel);
                constraintLayout.addView(usedValue);

                // Constraints are applied after all five views are added, because
                // ConstraintSet.clone reads the layout's current children.
                applyConstraints(constraintLayout, title, assignedValue, assignedLabel, usedValue, usedLabel);
                balanceContainer.addView(constraintLayout);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while updating details", e);
            LoggerUtils.log(TAG, e);
            // Unlike the other error paths, no popup is shown here. Rows added before the failure
            // stay on screen.
            listener.onProcessFailure();
        }
    }

    /**
     * Labels are end-aligned with end padding, so each sits flush against the value to its right.
     */
    @NonNull
    private TextView generateTextLabel(String label, int width) {
        TextView textLabel = ViewUtils.textView(getContext(), label);
        textLabel.setLayoutParams(new ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        textLabel.setPadding(0, 0, 10, 0);
        textLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        return textLabel;
    }

    /**
     * Values get start padding and bold large text, so they read apart from their labels.
     */
    @NonNull
    private TextView generateValueField(String value, int width) {
        TextView valueField = ViewUtils.textView(getContext(), value);
        valueField.setLayoutParams(new ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        valueField.setPadding(10, 0, 0, 0);
        valueField.setTextAppearance(R.style.TextAppearanceBoldLarge);
        valueField.setTextColor(getResources().getColor(R.color.app_text_dark, null));
        return valueField;
    }

    /**
     * Places the title across the top of the row. The four lower views form a horizontal chain
     * from parent start to parent end below the title, each start tied to the previous view's end
     * and each end to the next view's start.
     */
    private void applyConstraints(ConstraintLayout constraintLayout, TextView title, TextView assignedValue, TextView assignedLabel, TextView usedValue, TextView usedLabel) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        constraintSet.connect(title.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
        constraintSet.connect(title.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
        constraintSet.connect(title.getId(), ConstraintSet.BOTTOM, assignedLabel.getId(), ConstraintSet.TOP);
        constraintSet.connect(title.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);

        constraintSet.connect(assignedLabel.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
        constraintSet.connect(assignedLabel.getId(), ConstraintSet.TOP, title.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(assignedLabel.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(assignedLabel.getId(), ConstraintSet.END, assignedValue.getId(), ConstraintSet.START);

        constraintSet.connect(assignedValue.getId(), ConstraintSet.START, assignedLabel.getId(), ConstraintSet.END);
        constraintSet.connect(assignedValue.getId(), ConstraintSet.TOP, title.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(assignedValue.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(assignedValue.getId(), ConstraintSet.END, usedLabel.getId(), ConstraintSet.START);

        constraintSet.connect(usedLabel.getId(), ConstraintSet.START, assignedValue.getId(), ConstraintSet.END);
        constraintSet.connect(usedLabel.getId(), ConstraintSet.TOP, title.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(usedLabel.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(usedLabel.getId(), ConstraintSet.END, usedValue.getId(), ConstraintSet.START);

        constraintSet.connect(usedValue.getId(), ConstraintSet.START, usedLabel.getId(), ConstraintSet.END);
        constraintSet.connect(usedValue.getId(), ConstraintSet.TOP, title.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(usedValue.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(usedValue.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);

        // applyTo replaces the row's constraints with this set, so every connection must be set
        // before this call.
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * client side wrapper for server rest call
     */
    private class VacationBalance extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Log.d(TAG, " process start ");
            User user = SessionUtils.getUser(getContext());
            // The user id is appended directly to the endpoint path.
            return HttpUtils.getRequest(Constants.EndPoints.Feature.VACATION_BALANCE + user.getUserId(), user);
        }

        @Override
        protected void onPostExecute(Map<String, String> response) {
            Log.i(TAG, "process completed");
            // Returns early when listener is null, so a late response touches no UI.
            if (listener == null)
                return;

            listener.onProcessComplete();

            String result = response.get("result");
            // Both the transport status and the JSON body must report success. Otherwise a popup
            // is shown and the body's error is logged at INFO level.
            if ("success".equals(response.get("status")) && JsonUtils.isSuccess(result)) {
                updateBalance(result);
            } else {
                failurePopup(Constants.UNEXPECTED_ERROR, dialog -> listener.onProcessFailure());
                LoggerUtils.log(TAG, LoggerUtils.Type.INFO, JsonUtils.getError(result));
            }
        }
    }
}
