package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalbevo.lss.service.FirebaseNotificationService;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushMessageTest extends AppTest {

    @Test
    public void aPushMessagePostsANotificationThatOpensTheReportReview() throws Exception {
        signIn("officer", "officer123");
        String body = new JSONObject().put("notification_type", "Incident Report").put("description", "Submitted by Ravi Kumar")
                .put("_id", "n8").put("id", "ir1").toString();
        String message = new JSONObject().put("title", "Incident Report").put("body", body).toString();
        service().onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", message)));

        Notification posted = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Incident Report", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Submitted by Ravi Kumar", posted.extras.getString(Notification.EXTRA_TEXT));
        posted.contentIntent.send();
        Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("n8", review.getStringExtra("id"));

        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, review).setup().get();
        TextView subject = activity.findViewById(R.id.incident_subject);
        waitFor(() -> "Vehicle scratched".equals(subject.getText().toString()));
        assertEquals("Incident Report", activity.getTitle().toString());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServerAndKeptForTheUser() {
        long before = removals();
        signIn("officer", "officer123");
        // sign-in drops the user's old token on the server from a thread of its own: let it finish first
        waitFor(() -> removals() > before);
        String token = "token-" + System.nanoTime();
        service().onNewToken(token);
        waitFor(() -> token.equals(server.pushToken("so1")));
        assertEquals(token, SessionUtils.getUser(context()).getFirebaseId());
    }

    private static FirebaseNotificationService service() {
        return Robolectric.buildService(FirebaseNotificationService.class).create().get();
    }

    private static long removals() {
        return server.requests().stream().filter(r -> "/api/v1/user/removeFCMToken".equals(r.optString("path"))).count();
    }
}
