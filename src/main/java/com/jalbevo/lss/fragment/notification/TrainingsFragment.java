/*
 * Lists training notifications and, on a tap, fetches the training's details from TRAINING_URL
 * plus the item id before opening it.
 */
package com.jalbevo.lss.fragment.notification;

import android.os.AsyncTask;

import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;

import org.json.JSONObject;

public class TrainingsFragment extends BaseNotificationFragment {
    @Override
    boolean itemTypeFilter(String note) {
        return Item.TRAINING.itemName().equals(note);
    }

    @Override
    void itemClick(JSONObject notification) {
        String noteId = notification.optString("_id");
        String valueId = notification.optString("id");

        // The notification _id travels with the task so the details passed on carry it as noteId.
        new BaseNotificationFragment.NotificationDetailsTask(noteId, Constants.EndPoints.Feature.TRAINING_URL + valueId, Item.TRAINING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
