/*
 * Lists e-learning notifications and sends each tap to a handler chosen by notification type:
 * three of them open a server page in a browser, and the failed type first fetches details through
 * NotificationDetailsTask. ITEM_TYPES is also read by BaseNotificationFragment to count e-learning
 * notifications.
 */
package com.jalbevo.lss.fragment.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public class ELearningsFragment extends BaseNotificationFragment {
    private static final BiConsumer<ELearningsFragment, JSONObject> E_LEARNING = (fragment, data) -> {
        // For example, _id "a1" and id "b2" give SERVER_URL + "#/view-learning/a1/b2"; a missing
        // key yields an empty segment, since optString returns "" then.
        Uri uri = Uri.parse(Constants.SERVER_URL + "#/view-learning/" + data.optString("_id") + "/" + data.optString("id"));
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    };

    /**
     * Fetches the result record instead of opening a page; the detail task later opens it with the
     * notification's _id attached.
     */
    private static final BiConsumer<ELearningsFragment, JSONObject> E_LEARNING_FAILED =
            (fragment, data) -> fragment.fetchELearningFailedDetails(data.optString("_id"), data.optString("id"));

    private static final BiConsumer<ELearningsFragment, JSONObject> E_LEARNING_RESPONSE = (fragment, data) -> {
        String noteId = data.optString("_id");

        // Unlike the other pages, this path also needs eLearningId from the metaData object, then
        // the notification _id, then id.
        Uri uri = Uri.parse(Constants.SERVER_URL + "#/learning-response/" + data.optJSONObject("metaData").optString("eLearningId") + "/" + noteId + "/" + data.optString("id"));
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    };

    private static final BiConsumer<ELearningsFragment, JSONObject> E_LEARNING_VIEW = (fragment, data) -> {
        Uri uri = Uri.parse(Constants.SERVER_URL + "#/learning-report/" + data.optString("_id") + "/" + data.optString("id"));
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    };

    /**
     * Uses an anonymous HashMap subclass filled in its initializer; each type name maps to exactly
     * one handler.
     */
    private static final Map<String, BiConsumer<ELearningsFragment, JSONObject>> ITEMS = new HashMap<String, BiConsumer<ELearningsFragment, JSONObject>>() {{
        put(Item.E_LEARNING.itemName(), E_LEARNING);
        put(Item.E_LEARNING_FAILED.itemName(), E_LEARNING_FAILED);
        put(Item.E_LEARNING_RESPONSE.itemName(), E_LEARNING_RESPONSE);
        put(Item.E_LEARNING_VIEW.itemName(), E_LEARNING_VIEW);
    }};

    /**
     * A view over the map's keys, so filtering and counting use exactly the types that have
     * handlers.
     */
    public static final Set<String> ITEM_TYPES = ITEMS.keySet();

    private void fetchELearningFailedDetails(String noteId, String valueId) {
        new BaseNotificationFragment.NotificationDetailsTask(noteId, Constants.EndPoints.Feature.ELEARNING_RESULT_URL + valueId, Item.E_LEARNING_FAILED).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    boolean itemTypeFilter(String note) {
        return ITEM_TYPES.contains(note);
    }

    @Override
    void itemClick(JSONObject notification) {
        // Since itemTypeFilter only admits keys of ITEMS, every clickable notification finds a
        // handler and requireNonNull does not throw.
        Objects.requireNonNull(ITEMS.get(notification.optString("notificationType"))).accept(this, notification);
    }

}
