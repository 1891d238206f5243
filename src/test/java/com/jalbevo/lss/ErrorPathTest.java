/*
 * Exercises failure paths against the test server: an expired token renewed from stored
 * credentials, error answers with no body, an unreachable server, and records posted by the
 * logger. signInAndExpireToken waits for the sign-in's push-token registration before expiring
 * tokens, so no background call of the sign-in is still running at that point. The connectivity
 * test points the lss.probe system property at a closed loopback port and puts the old value back
 * afterwards.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalbevo.lss.service.FirebaseNotificationService;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathTest extends AppTest {

    private static String popupMessage() {
        // Polls until any dialog exists, then reads its message view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        return ((TextView) popup.findViewById(R.id.message)).getText().toString();
    }

    /** Signs the officer in and expires the session's token once the sign-in's background calls are done. */
    private static String signInAndExpireToken() {
        // Counting the requests first lets the wait skip those sent before this sign-in.
        int sent = server.requests().size();
        signIn("officer", "officer123");
        // The sign-in drops and registers the push token in the background: let that finish first.
        waitFor(() -> server.requests().stream().skip(sent)
                .anyMatch(request -> request.optString("path").endsWith("registerFCMToken")));
        // The token is read before expiry, so callers can tell when it has been replaced.
        String expired = SessionUtils.getUser(context()).getToken();
        server.expireTokens();
        return expired;
    }

    /** Signs the officer in and opens the home screen. */
    private static MainActivity openMain() {
        signIn("officer", "officer123");
        bindUpdateService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MenuItem notificationsItem(MainActivity main) {
        // Builds the options menu into a RoboMenu; item 0 is the notifications entry, whose title
        // the connectivity test checks.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.getItem(0);
    }

    @Test
    public void anExpiredTokenIsRenewedWithTheStoredCredentials() {
        String expired = signInAndExpireToken();

        // A new push token is registered with the server, which refuses the expired token.
        Robolectric.setupService(FirebaseNotificationService.class).onNewToken("renewal-push-token");
        // A changed stored token shows that renewal happened; a plain request with the new session
        // must then succeed.
        waitFor(() -> !expired.equals(SessionUtils.getUser(context()).getToken()));
        assertEquals(Constants.SUCCESS, HttpUtils.getRequest(Constants.EndPoints.SITES_URL,
                SessionUtils.getUser(context())).get(Constants.STATUS));
    }

    @Test
    public void anErrorAnswerWithNoBodyShowsTheServerError() {
        MainActivity main = openMain();
        // First case: the notifications call answers 500 with no body, and this shows as the
        // server error popup.
        server.answerWithoutBody("v1/user/notifications", 500);
        main.onOptionsItemSelected(notificationsItem(main));
        assertEquals(Constants.SERVER_ERROR, popupMessage());

        // Second case: re-authentication answers 500 with no body, and the error appears as a
        // toast.
        signInAndExpireToken();
        server.answerWithoutBody("v1/authenticate", 500);
        Robolectric.setupService(FirebaseNotificationService.class).onNewToken("renewal-push-token");
        waitFor(() -> Constants.SERVER_ERROR.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noReachableServerShowsTheConnectivityMessage() throws IOException {
        MainActivity main = openMain();
        MenuItem notifications = notificationsItem(main);
        assertEquals("Notifications (0)", notifications.getTitle().toString());

        String probe = System.getProperty("lss.probe");
        // Port 0 lets the system pick a free loopback port; closing the socket at the end of the
        // try leaves nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("lss.probe", "127.0.0.1:" + closed.getLocalPort());
        }
        try {
            main.onOptionsItemSelected(notifications);
            assertEquals("Please check your internet connectivity", popupMessage());
        } finally {
            // Restored in finally, so later tests use the old probe address.
            System.setProperty("lss.probe", probe);
        }
    }

    @Test
    public void theLoggerRecordsReachTheServer() {
        signIn("officer", "officer123");
        // The tracker screen refuses the ON LEAVE state with a popup, and the refusal is logged.
        SessionUtils.updateState(context(), "ON LEAVE");
        Robolectric.buildActivity(TrackerActivity.class).setup();
        assertEquals("Invalid User state from server", popupMessage());

        waitFor(() -> {
            JSONArray logs = server.logs();
            for (int i = 0; i < logs.length(); i++) {
                JSONObject record = logs.optJSONObject(i);
                // The first record with the refusal message decides: it is true only with the
                // tracker tag and the INFO type, otherwise the wait goes on.
                if ("InvalidUserState: [ ON LEAVE ]".equals(record.optString("message"))) {
                    return "TrackerFragment".equals(record.optString("tag")) && "INFO".equals(record.optString("type"));
                }
            }
            return false;
        });
    }
}
