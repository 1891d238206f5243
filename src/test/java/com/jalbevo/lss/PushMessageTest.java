/*
 * Robolectric tests of push messages and device tokens, driven through
 * FirebaseNotificationService. tap() builds a data message in the shape the server sends and hands
 * it to a new service instance. It then checks the system notification that gets posted, fires
 * that notification's intent and returns the activity intent this starts. The tests follow that
 * intent into ConfirmActivity and, where it hands over, into MainActivity. The token test checks
 * the token calls against the test server's request log.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalbevo.lss.service.FirebaseNotificationService;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushMessageTest extends AppTest {

    @Test
    public void aPushMessagePostsANotificationThatOpensTheReportReview() throws Exception {
        signIn("officer", "officer123");
        // ConfirmActivity receives the notification id n8, and ir1 is the report it shows.
        Intent review = tap("Incident Report", "Submitted by Ravi Kumar", "n8", "ir1");
        assertEquals(ConfirmActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("n8", review.getStringExtra("id"));

        // Built from the tapped intent, so the screen sees the same extras.
        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, review).setup().get();
        TextView subject = activity.findViewById(R.id.incident_subject);
        // The subject is loaded after the screen opens, so the test waits until it appears.
        waitFor(() -> "Vehicle scratched".equals(subject.getText().toString()));
        assertEquals("Incident Report", activity.getTitle().toString());
    }

    @Test
    public void aPushOfAnotherTypeOpensTheListThatHoldsIt() throws Exception {
        signIn("officer", "officer123");
        bindUpdateService();
        String[][] pushes = { { "Training", "t1", "Trainings" }, { "Vacation Request", "va1", "Vacations" } };
        for (String[] push : pushes) {
            // Each push gets a new id, so its row is new and its description unique among the
            // rows.
            String id = "p" + System.nanoTime();
            String description = push[0] + " " + id;
            // The notification is stored on the server first, so the list opened later can show
            // it.
            server.notifications().put(new JSONObject().put("_id", id).put("id", push[1]).put("notificationType", push[0])
                    .put("title", push[0]).put("description", description));
            ConfirmActivity handOver = Robolectric.buildActivity(ConfirmActivity.class, tap(push[0], description, id, push[1]))
                    .setup().get();
            // For these types ConfirmActivity only hands over: it finishes at once and starts
            // MainActivity with the intent used next.
            assertTrue(handOver.isFinishing());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(handOver).getNextStartedActivity())
                    .setup().get();
            // The title names the list that holds the type: Training opens Trainings, and Vacation
            // Request opens Vacations.
            assertEquals(push[2], main.getTitle().toString());
            waitFor(() -> {
                ArrayList<View> rows = new ArrayList<>();
                View list = main.findViewById(R.id.notifications);
                // The list view may not exist until the hand-over has finished, so a null view
                // counts as not yet shown.
                if (list != null) {
                    list.findViewsWithText(rows, description, View.FIND_VIEWS_WITH_TEXT);
                }
                return !rows.isEmpty();
            });
        }
    }

    @Test
    public void signInRegistersTheDeviceTokenAndANewTokenReplacesIt() {
        // Requests made before sign-in are left out of tokenCalls.
        int before = server.requests().size();
        signIn("officer", "officer123");
        // the user's old token is dropped first, then the device's token is registered
        waitFor(() -> tokenCalls(before).size() == 2);
        assertEquals(Arrays.asList("/api/v1/user/removeFCMToken", "/api/v1/user/registerFCMToken"), tokenCalls(before));
        // The token the server keeps for so1 must be the one stored with the session user.
        assertEquals(SessionUtils.getUser(context()).getFirebaseId(), server.pushToken("so1"));

        String token = "token-" + System.nanoTime();
        // A new token reported to the service must reach both the server and the stored user.
        service().onNewToken(token);
        waitFor(() -> token.equals(server.pushToken("so1")));
        assertEquals(token, SessionUtils.getUser(context()).getFirebaseId());
    }

    /** Delivers a push message shaped as the server sends it, and taps the notification that it posts. */
    private static Intent tap(String type, String description, String notificationId, String itemId) throws Exception {
        // The body is a JSON string nested inside the message JSON, and the message goes into the
        // data map under the key message.
        String body = new JSONObject().put("notification_type", type).put("description", description)
                .put("_id", notificationId).put("id", itemId).toString();
        String message = new JSONObject().put("title", type).put("body", body).toString();
        service().onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", message)));

        // The notification is looked up under the hash code of its notification id, which is the
        // id the service is expected to post it with.
        Notification posted = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(notificationId.hashCode());
        assertEquals(type, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(description, posted.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent does what a tap would, and the activity it starts is then
        // read from the application.
        posted.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static FirebaseNotificationService service() {
        // Each call builds and creates a new service instance, so nothing carries over between
        // calls.
        return Robolectric.buildService(FirebaseNotificationService.class).create().get();
    }

    /** The paths of the push-token calls that the server took since the given request. */
    private static List<String> tokenCalls(int since) {
        List<JSONObject> requests = server.requests();
        // Only paths ending in FCMToken count, kept in the order the server received them. since
        // must not exceed the request count, or subList throws.
        return requests.subList(since, requests.size()).stream().map(r -> r.optString("path"))
                .filter(path -> path.endsWith("FCMToken")).collect(Collectors.toList());
    }
}
