/*
 * Shows one training notice: onCreateView binds five text fields and an ok button, and update
 * fills them from a JSON payload. Its noteId becomes the notification id, and its data object
 * supplies the title, details, location and a UTC date range shown in the device's zone. Any
 * missing key or bad date is logged and ends in a failure popup.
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
 * displays any training notification
 */
public class TrainingFragment extends BaseFeatureFragment {

    private static final String TAG = "TrainingFragment";

    private TextView title;

    private TextView detail;

    private TextView location;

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
        this.location = view.findViewById(R.id.location);
        this.date = view.findViewById(R.id.date);
        this.time = view.findViewById(R.id.time);

        // Pressing ok passes true to the inherited approveNotification.
        view.findViewById(R.id.ok).setOnClickListener(view1 -> approveNotification(true));
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(JSONObject details) {
        try {
            // update must run after onCreateView, since the fields it writes are bound there.
            // notificationId is set first, so it is kept even when a later key is missing.
            notificationId = details.getString("noteId");

            JSONObject object = details.getJSONObject("data");
            updateField(title, object.getString("title"));
            updateField(detail, object.getString("details"));
            updateField(location, object.getString("location"));

            // Server times are read as UTC local date-times and shifted to the device zone, e.g. a
            // fromDate of 06:00 shows as 10:00 in a zone at UTC+4.
            ZonedDateTime start = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(object.getString("fromDate")))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());

            ZonedDateTime end = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(object.getString("toDate")))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());

            // Only the start date is shown, so a range that crosses midnight still shows one date.
            updateField(date, Constants.Format.NEW_DATE.format(start));
            updateField(this.time, Constants.Format.NEW_TIME.format(start) + " - " + Constants.Format.NEW_TIME.format(end));
        } catch (Exception e) {
            // Logged to both logcat and the app logger; the popup's callback then reports failure
            // to the listener.
            Log.e(TAG, "Error updating training details", e);
            LoggerUtils.log(TAG, e);
            failurePopup(Constants.UNEXPECTED_ERROR, dialog -> listener.onProcessFailure());
        }
    }
}
