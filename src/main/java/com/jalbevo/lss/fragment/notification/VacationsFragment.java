package com.jalbevo.lss.fragment.notification;

import android.os.AsyncTask;

import com.jalbevo.lss.item.Item;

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

        new BaseNotificationFragment.NotificationDetailsTask(noteId, "http://203.0.113.10:4000/api/v1/vacation/" + valueId, Item.VACATION_REQUEST).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
