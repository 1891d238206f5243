/*
 * Shows a notification's feedback text and creation date and lets the user acknowledge it. update
 * reads the notification id and details from the JSON it is given and switches the feedback to
 * another text style when it is a warning. The ok button calls approveNotification(true), which
 * runs after update has set notificationId. onCreateView must run before update, because update
 * writes into the text views it finds.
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

public class ManagementFragment extends BaseFeatureFragment {

    /*
     * Logger tag.
     */
    private static final String TAG = "ManagementFragment";

    /*
     * Layout fields.
     */
    private TextView feedback;
    private TextView date;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /*
         * Inflate view.
         */
        View view = inflater.inflate(R.layout.fragment_management, container, false);

        /*
         * Initialize UI elements.
         */
        feedback = view.findViewById(R.id.feedback);
        date = view.findViewById(R.id.date);

        /*
         * Initialize listeners.
         */
        view.findViewById(R.id.ok).setOnClickListener(clickEvent -> approveNotification(true));

        return view;
    }

    /**
     * Updates the view with JSONObject data.
     */
    @Override
    public void update(JSONObject data) {
        try {
            /*
             * Notification id.
             */
            notificationId = data.getString("noteId");

            /*
             * Fetch details.
             */
            JSONObject details = data.getJSONObject("data");

            /*
             * Display UI values.
             */
            updateField(feedback, details.getString("feedback"));
            // The warning style is only ever applied, never undone, in this fragment.
            if (details.getBoolean("isWarning")) {
                feedback.setTextAppearance(R.style.TextAppearanceEditText);
            }

            // dateCreated is read as a date-time in UTC and shifted to the device zone before
            // display, e.g. 23:30 UTC shows as the next day on a device at UTC+2.
            ZonedDateTime dateTime = LocalDateTime
                    .from(Constants.Format.NEW_DATE_TIME.parse(details.getString("dateCreated")))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());
            updateField(date, Constants.Format.NEW_DATE.format(dateTime));

        } catch (Exception e) {
            Log.e(TAG, "Error updating training details", e);
            LoggerUtils.log(TAG, e);
            // A missing key or unparsable date shows a generic error. The host is told of the
            // failure only when that popup is dismissed.
            failurePopup(Constants.UNEXPECTED_ERROR, dialogInterface -> listener.onProcessFailure());
        }
    }
}
