/*
 * Lists vacation-request notifications and, on a tap, fetches the request's details from
 * VACATION_DETAILS plus the item id before opening it.
 */
package com.jalbevo.lss.fragment.notification;

import android.os.AsyncTask;

import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;

import org.json.JSONObject;

public class VacationsFragment extends BaseNotificationFragment {
    @Override
    boolean itemTypeFilter(String note) {
        return Item.VACATION_REQUEST.itemName().equals(note);
    }

    @Override
    void itemClick(JSONObject notification) {
        String noteId = notification.optString("_id");
        String valueId = notification.optString("id");

        // The fetched data reaches openItemWithDetails tagged with VACATION_REQUEST and the
        // notification _id.
        new BaseNotificationFragment.NotificationDetailsTask(noteId, Constants.EndPoints.Feature.VACATION_DETAILS + valueId, Item.VACATION_REQUEST).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
