/*
 * Lists report-style notifications and, on a tap, opens ConfirmActivity with the notification's
 * ids and type, without fetching details first.
 */
package com.jalbevo.lss.fragment.notification;

import android.content.Intent;

import com.jalbevo.lss.ConfirmActivity;
import com.jalbevo.lss.item.Item;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class ReportsFragment extends BaseNotificationFragment {
    /**
     * These thirteen report types decide what this screen shows and, in BaseNotificationFragment,
     * what is counted as a report.
     */
    public static final Set<String> ITEM_TYPES = Stream.of(Item.AFTER_ACTION_REVIEW, Item.DAILY_CHECKLIST, Item.FIRE_INCIDENT, Item.INCIDENT_REPORT, Item.JOB_APPRAISAL, Item.LOST_AND_FOUND, Item.OFFICER_FEEDBACK, Item.ON_THE_JOB_TRAINING, Item.OPERATION_VISIT, Item.PERFORMANCE_EVALUATION, Item.REFRESHER_TRAINING, Item.SHIFT_SUPERVISOR_CHECKLIST, Item.SITE_VISIT).map(Item::itemName).collect(Collectors.toSet());

    @Override
    boolean itemTypeFilter(String note) {
        return ITEM_TYPES.contains(note);
    }

    @Override
    void itemClick(JSONObject notification) {
        Intent intent = new Intent(getContext(), ConfirmActivity.class);

        // Passes the notification's own _id as "id", the referenced item's id as "itemId", and the
        // notification type as "itemName".
        intent.putExtra("id", notification.optString("_id"));
        intent.putExtra("itemId", notification.optString("id"));
        intent.putExtra("itemName", notification.optString("notificationType"));

        startActivity(intent);
    }

}
