/*
 * update takes the JSON handed over by the host and reads noteId plus a "data" object holding
 * title, details and dateCreated. The creation time is treated as UTC and shown as a date and a
 * time in the device's zone. Any missing key or unparsable value ends in an error popup, whose
 * dismissal tells the listener onProcessFailure. The OK button approves the notification through
 * the base class, using the notificationId that update stored.
 */
package com.jalbevo.lss.fragment.feature;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.LoggerUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONObject;

/**
 * displays the result of a failed e-learning, in the training layout without its location
 */
public class ELearningResultFragment extends BaseFeatureFragment {

    private static final String TAG = "ELearningResultFragment";

    private TextView title;

    private TextView detail;

    private TextView date;

    private TextView time;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training, container, false);

        this.title = view.findViewById(R.id.title);
        this.detail = view.findViewById(R.id.detail);
        this.date = view.findViewById(R.id.date);
        this.time = view.findViewById(R.id.time);
        // The training layout's location value and its label are both hidden, since an e-learning
        // result has no location.
        view.findViewById(R.id.location).setVisibility(View.GONE);
        view.findViewById(R.id.location_label).setVisibility(View.GONE);

        // approveNotification relies on notificationId, which only a successful update sets.
        view.findViewById(R.id.ok).setOnClickListener(view1 -> approveNotification(true));
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(JSONObject details) {
        try {
            // getString and getJSONObject throw on a missing key, which sends control to the catch
            // below.
            notificationId = details.getString("noteId");

            JSONObject object = details.getJSONObject("data");
            updateField(title, object.getString("title"));
            updateField(detail, object.getString("details"));

            // The parsed time is read as UTC and moved to the device zone. For example, 22:00 UTC
            // on a device at UTC+8 shows as 06:00 on the next day's date.
            ZonedDateTime taken = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(object.getString("dateCreated")))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());

            updateField(date, Constants.Format.NEW_DATE.format(taken));
            updateField(this.time, Constants.Format.NEW_TIME.format(taken));
        } catch (Exception e) {
            Log.e(TAG, "Error updating e-learning result", e);
            LoggerUtils.log(TAG, e);
            failurePopup(Constants.UNEXPECTED_ERROR, dialog -> listener.onProcessFailure());
        }
    }
}
