/*
 * Walks a guard through a work day. Work starts from TrackerActivity with a camera photo. A break
 * is taken from MainActivity's Work Tracker menu, and work resumes from the tracker. Work ends
 * with a photo and a confirmation, after which the login screen is started and the session user is
 * cleared. Each screen is built from the intent the previous one started, and every step checks
 * the status of the last work log the server recorded. A second test signs out directly from the
 * tracker.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.utils.SessionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class WorkTrackerTest extends AppTest {

    /** Waits for the activity to start the next screen and returns its intent. */
    private static Intent next(Activity activity, Class<? extends Activity> screen) {
        // peek leaves the intent queued; getNextStartedActivity then consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Asserting the target class makes a wrong screen fail here rather than when the next
        // activity is built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Takes a photo with the camera that the tracker opened. */
    private static void photo(Activity activity) {
        // The camera request must be the next queued start for this activity.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A 4x4 bitmap under the data extra is the shape of a thumbnail result from
        // ACTION_IMAGE_CAPTURE, delivered as that intent's result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
    }

    /** Opens the menu's Work Tracker entry. */
    private static void workTracker(MainActivity main) {
        // RoboMenu lets the test create the options menu itself and choose the entry by its title.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Work Tracker".contentEquals(item.getTitle())) {
                main.onOptionsItemSelected(item);
            }
        }
        // Runs whatever the selected item posted before the test looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The work log that the server recorded last, the guard's own. */
    private static JSONObject lastWorkLog() {
        JSONArray logs = server.workLogs();
        // The last work log is taken as the newest; the userId check ties it to so2.
        JSONObject last = logs.optJSONObject(logs.length() - 1);
        assertEquals("so2", last.optString("userId"));
        return last;
    }

    private static String lastWorkStatus() {
        return lastWorkLog().optString("workStatus");
    }

    @Test
    public void startBreakResumeAndEndWork() {
        signIn("guard", "guard123");
        // Granted before the start click, which the test then expects to open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bindUpdateService();

        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tracker.findViewById(R.id.start).performClick();
        photo(tracker);
        Intent started = next(tracker, MainActivity.class);
        assertEquals("START WORK", lastWorkStatus());
        // The start log carries the one photo taken.
        assertEquals(1, lastWorkLog().optJSONArray("images").length());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        workTracker(main);
        main.findViewById(R.id.stop).performClick();
        Intent back = next(main, TrackerActivity.class);
        // Going on break finishes the main screen as it starts the tracker.
        assertTrue(main.isFinishing());
        assertEquals("START BREAK", lastWorkStatus());

        tracker = Robolectric.buildActivity(TrackerActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilt from the break's intent, the tracker offers resume and hides start.
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.resume).getVisibility());
        assertEquals(View.GONE, tracker.findViewById(R.id.start).getVisibility());
        tracker.findViewById(R.id.resume).performClick();
        started = next(tracker, MainActivity.class);
        assertEquals("RESUME WORK", lastWorkStatus());

        main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        workTracker(main);
        main.findViewById(R.id.end).performClick();
        // End work opens the camera first; the confirmation popup appears only after the photo
        // result.
        photo(main);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to end work?",
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        ((ViewGroup) ((ViewGroup) confirm.findViewById(R.id.footer)).getChildAt(0)).getChildAt(1).performClick();
        // Confirming ends work: the login screen is started, and the session user is gone.
        next(main, LoginActivity.class);
        assertEquals("END WORK", lastWorkStatus());
        assertNull(SessionUtils.getUser(context()));
    }

    @Test
    public void signOutFromTheTracker() {
        signIn("guard", "guard123");
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout works without any work started.
        tracker.findViewById(R.id.logout).performClick();
        next(tracker, LoginActivity.class);
        assertNull(SessionUtils.getUser(context()));
    }
}
