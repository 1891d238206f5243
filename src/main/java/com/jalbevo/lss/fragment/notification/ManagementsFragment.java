/*
 * Lists feedback and warning notifications and, on a tap, fetches the item's details through
 * NotificationDetailsTask before it is opened.
 */
package com.jalbevo.lss.fragment.notification;

import android.os.AsyncTask;

import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class ManagementsFragment extends BaseNotificationFragment {
    /**
     * Also read by BaseNotificationFragment to count management notifications.
     */
    public static final Set<String> ITEM_TYPES = Stream.of(Item.FEEDBACK, Item.WARNING).map(Item::itemName).collect(Collectors.toSet());

    @Override
    boolean itemTypeFilter(String note) {
        return ITEM_TYPES.contains(note);
    }

    @Override
    void itemClick(JSONObject notification) {
        String noteId = notification.optString("_id");
        String valueId = notification.optString("id");
        String notificationType = notification.optString("notificationType");
        // Any type other than feedback becomes WARNING; only feedback and warning pass the filter,
        // so this covers both.
        Item item = Item.FEEDBACK.itemName().equals(notificationType) ? Item.FEEDBACK : Item.WARNING;

        // Both types are fetched from FEEDBACK_URL followed by the item id; only the Item passed
        // on differs.
        new BaseNotificationFragment.NotificationDetailsTask(noteId, Constants.EndPoints.Feature.FEEDBACK_URL + valueId, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
