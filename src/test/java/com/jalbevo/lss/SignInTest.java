/*
 * Drives the sign-in screen under Robolectric. Each test builds LoginActivity through open(),
 * which returns only once the site list is stored locally. It then types a user, password and site
 * and clicks sign in. Outcomes are read from three places: the activity start the login queued,
 * the errors set on the form fields, and the user and site that SessionUtils holds for the
 * context.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {

    private LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SiteDataSource sites = new SiteDataSource(context());
        // Reopens the site table on every poll and passes once Riverside Mall maps to site2, so
        // every test starts with the sites already written.
        waitFor(() -> {
            sites.open();
            String id = sites.idFor("Riverside Mall");
            sites.close();
            return "site2".equals(id);
        });
        return activity;
    }

    private void signIn(LoginActivity activity, String user, String password, String site) {
        ((TextView) activity.findViewById(R.id.user_name)).setText(user);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.site_name)).setText(site);
        activity.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void sitesLoadAndAnOfficerSignsInToTheTracker() {
        LoginActivity activity = open();
        signIn(activity, "officer", "officer123", "Harbour Tower");
        // Sign-in completes later, so the test waits for a queued activity start; peek leaves it
        // queued for getNextStartedActivity to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Harbour Tower", SessionUtils.getSiteName(context()));
        // The tracker is built from the exact intent LoginActivity sent, so it receives whatever
        // extras the login put there.
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class, next).setup().get();
        // Runs work the tracker posted during setup before the start button's visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.start).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsInvalidCredentials() {
        LoginActivity activity = open();
        signIn(activity, "officer", "wrong", "Harbour Tower");
        TextView password = activity.findViewById(R.id.password);
        waitFor(() -> password.getError() != null);
        assertEquals(Constants.INVALID_CREDENTIALS, password.getError().toString());
        assertNull(SessionUtils.getUser(context()));
    }

    @Test
    public void emptyUserNameAndUnknownSiteAreRefusedOnTheirFields() {
        LoginActivity activity = open();
        signIn(activity, "", "officer123", "Harbour Tower");
        // Asserted straight after the click with no wait, so the empty-name refusal is set
        // synchronously.
        assertEquals("This field is required", ((TextView) activity.findViewById(R.id.user_name)).getError().toString());

        signIn(activity, "officer", "officer123", "Nowhere");
        assertEquals("Enter a valid Site", ((TextView) activity.findViewById(R.id.site_name)).getError().toString());
        // Neither refused attempt queued a start; getNextStartedActivity gives null when nothing
        // is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
