/*
 * Robolectric tests of the five notification lists reached through MainActivity's options menu,
 * checked against the notifications held by the test server. LISTS and TYPES are parallel: entry i
 * names a menu item and the notification types its list holds. open(i) works out from the server
 * data the sorted titles that list should show and count. Tests sign the officer in, bind
 * UpdateService, and open a list by menu item id. They then click rows, wait for screens that load
 * from the server, and confirm acknowledgements by reading the server's records back. Menu titles
 * are read by filling a fresh RoboMenu from the activity each time.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.fragment.notification.ReportsFragment;
import com.jalbevo.lss.service.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class NotificationsTest extends AppTest {

    /**
     * The position of each name is also the menu item id used in openList and menuTitle, so the
     * item for list i must carry id i.
     */
    private static final String[] LISTS = { "Notifications", "ELearnings", "Trainings", "Vacations", "Management" };
    /**
     * Holds the types for each list, in LISTS order; the first list reuses the set that
     * ReportsFragment declares.
     */
    private static final List<Set<String>> TYPES = Arrays.asList(ReportsFragment.ITEM_TYPES,
            Set.of("e-Learning", "e-Learning Failed", "e-Learning Response", "e-Learning View"), Set.of("Training"),
            Set.of("Vacation Request"), Set.of("Management Feedback", "Management Warning"));

    /**
     * Holds the service bound by openMain, so a test can start it by hand.
     */
    private UpdateService service;

    @Test
    public void eachListShowsItsOpenNotificationsAndTheMenuCountsThem() {
        MainActivity activity = openMain();
        for (int i = 0; i < LISTS.length; i++) {
            openList(activity, i);
            List<String> titles = new ArrayList<>();
            ViewGroup rows = activity.findViewById(R.id.notifications);
            for (int row = 0; row < rows.getChildCount(); row++) {
                titles.add(text(rows.getChildAt(row).findViewById(R.id.title)));
            }
            Collections.sort(titles);
            // Both sides are sorted, so the check ignores row order but still catches duplicate or
            // missing rows.
            assertEquals(open(i), titles);
            // All five counts are checked after every list is opened, so opening one list must
            // leave each count at its server value; for example, three open Training notifications
            // give "Trainings (3)".
            for (int list = 0; list < LISTS.length; list++) {
                assertEquals(LISTS[list] + " (" + open(list).size() + ")", menuTitle(activity, list));
            }
        }
    }

    @Test
    public void updateServicePublishesTheCountsToTheMenu() {
        MainActivity activity = openMain();
        // Before the service has run, the ELearnings count still reads zero.
        assertEquals("ELearnings (0)", menuTitle(activity, 1));
        // Starts the service with no flags and start id 1, as for a first start.
        service.onStartCommand(new Intent(context(), UpdateService.class), 0, 1);
        // Only the ELearnings title is watched; once it changes, the other counts are expected to
        // have been published as well.
        waitFor(() -> !"ELearnings (0)".equals(menuTitle(activity, 1)));
        for (int list = 0; list < LISTS.length; list++) {
            assertEquals(LISTS[list] + " (" + open(list).size() + ")", menuTitle(activity, list));
        }
    }

    @Test
    public void aTrainingOpensItsDetailsAndOkAcknowledgesIt() {
        // List 2 is Trainings; the row is picked by its description.
        MainActivity activity = openDetails(2, "Training at Harbour Tower, Level 3");
        assertEquals("Fire Safety Refresher", text(activity.findViewById(R.id.title)));
        assertEquals("Extinguisher handling and evacuation routes", text(activity.findViewById(R.id.detail)));
        assertEquals("Harbour Tower, Level 3", text(activity.findViewById(R.id.location)));
        acknowledge(activity, "n1");
    }

    @Test
    public void aManagementWarningOpensItsDetailsAndOkAcknowledgesIt() {
        // List 4 is Management, whose types are feedback and warning.
        MainActivity activity = openDetails(4, "Warning on punctuality");
        assertEquals("Late for the night shift twice this month.", text(activity.findViewById(R.id.feedback)));
        assertEquals("2025/06/22", text(activity.findViewById(R.id.date)));
        acknowledge(activity, "n3");
    }

    @Test
    public void anELearningOpensItsPageAndAFailedOneItsResult() throws InterruptedException {
        MainActivity activity = openMain();
        openList(activity, 1);
        row(activity, "New course assigned").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page address is the lss.web system property followed by a route that holds the
        // notification id and the item id.
        assertEquals(System.getProperty("lss.web") + "#/view-learning/n4/el1", page.getDataString());

        // Back before the result comes in: the list is gone and the answer is dropped.
        int sent = server.requests().size();
        // The request count taken just before this click lets the wait below detect the result
        // request it sends. Popping at once leaves the list screen while that request is still
        // out.
        row(activity, "Result: not passed").performClick();
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> server.requests().size() > sent);
        // The pause gives the response time to reach the app, and idling then runs any callback it
        // posted. An absent ok button shows that the late answer did not open the details.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.ok));

        // When the list is reopened and left open, the same row now reaches its result screen.
        openList(activity, 1);
        row(activity, "Result: not passed").performClick();
        waitFor(() -> activity.findViewById(R.id.ok) != null);
        assertEquals("Access Control Basics", text(activity.findViewById(R.id.title)));
        assertEquals("Scored 40, pass mark 70", text(activity.findViewById(R.id.detail)));
        ArrayList<View> captions = new ArrayList<>();
        // No view in the container has the text Location, which shows that a failed e-learning
        // result has no location caption.
        activity.findViewById(R.id.fragment).findViewsWithText(captions, "Location", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(Collections.emptyList(), captions);
        acknowledge(activity, "n7");
    }

    /** Signs the officer in and opens the home screen, with UpdateService bound as on a device. */
    private MainActivity openMain() {
        signIn("officer", "officer123");
        // Kept in the field so that updateServicePublishesTheCountsToTheMenu can start this same
        // instance.
        service = bindUpdateService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void openList(MainActivity activity, int index) {
        // clickMenuItem takes a menu item id, which here is the list index.
        shadowOf(activity).clickMenuItem(index);
        // A list counts as loaded once its progress indicator is gone.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private MainActivity openDetails(int list, String description) {
        MainActivity activity = openMain();
        openList(activity, list);
        row(activity, description).performClick();
        // The details have loaded once their ok button exists.
        waitFor(() -> activity.findViewById(R.id.ok) != null);
        return activity;
    }

    private static void acknowledge(MainActivity activity, String notificationId) {
        activity.findViewById(R.id.ok).performClick();
        // The ok click counts as done once select_list is back on screen; only then is the server
        // read.
        waitFor(() -> activity.findViewById(R.id.select_list) != null);
        JSONArray notifications = server.notifications();
        for (int i = 0; i < notifications.length(); i++) {
            // Notifications are matched on _id. If the loop ends with no match the test fails, so
            // a wrong id cannot pass unnoticed.
            if (notificationId.equals(notifications.optJSONObject(i).optString("_id"))) {
                assertTrue(notifications.optJSONObject(i).optBoolean("acknowledgement"));
                return;
            }
        }
        throw new AssertionError("no notification " + notificationId);
    }

    private static View row(MainActivity activity, String description) {
        ViewGroup rows = activity.findViewById(R.id.notifications);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by exact description, and the first match wins.
            if (description.equals(text(rows.getChildAt(i).findViewById(R.id.description)))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no notification: " + description);
    }

    /** The sorted titles of the server's unacknowledged notifications that the list shows. */
    private static List<String> open(int list) {
        List<String> titles = new ArrayList<>();
        JSONArray notifications = server.notifications();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            // Acknowledged notifications are left out, as are types outside this list's set; a
            // missing acknowledgement flag counts as false.
            if (!notification.optBoolean("acknowledgement") && TYPES.get(list).contains(notification.optString("notificationType"))) {
                titles.add(notification.optString("title"));
            }
        }
        Collections.sort(titles);
        return titles;
    }

    private static String menuTitle(MainActivity activity, int index) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Looks the item up with the index as its id; an item missing from the menu gives null,
        // and the call on it then throws.
        return menu.findItem(index).getTitle().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
