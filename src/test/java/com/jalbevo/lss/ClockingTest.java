/*
 * Drives the officer's clocking screen inside MainActivity: openClocking lists the checkpoint
 * rows, scan and photo feed stubbed results back into the activity, and the tests then submit and
 * read what the test server received. openHome runs before each test, so each starts signed in,
 * with camera permission, the scanner installed, the update service bound and a fresh activity in
 * main. Rows are found by their checkpoint tag. In each row, child 1 takes the reason text, child
 * 2 opens the camera and turns green after a photo, and child 3 turns green after a scan.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ClockingTest extends AppTest {

    /**
     * The activity under test; the second test replaces it to reopen the screen, so the helpers
     * always read whichever one is current.
     */
    private MainActivity main;

    @Before
    public void openHome() {
        // Everything the activity relies on is set up before it is built, so its setup already
        // sees the session, the permission, the scanner and the service.
        signIn("officer", "officer123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installScanner();
        bindUpdateService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ViewGroup openClocking() {
        click(main.findViewById(R.id.fragment), "Clocking");
        // The rows are looked up only after the wait, which holds until the container exists and
        // holds the row tagged cp3.
        waitFor(() -> main.findViewById(R.id.cl_container) != null
                && main.findViewById(R.id.cl_container).findViewWithTag("cp3") != null);
        return main.findViewById(R.id.cl_container);
    }

    /**
     * Clicks the first view under root whose text matches; with no match, get(0) throws and the
     * test fails there.
     */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void scan(String contents) {
        main.findViewById(R.id.barcode_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // Checks that the tap started the SCAN action, then answers it with the contents as both
        // text and bytes.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_BYTES", contents.getBytes()));
    }

    private void photo(ViewGroup point) {
        // Child 2 of the row is its camera icon; the answer carries a 4x4 bitmap under "data", the
        // thumbnail extra of an image capture.
        point.getChildAt(2).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    private boolean green(View view) {
        // Compares against a freshly built filter, so this relies on PorterDuffColorFilter
        // equality by color and mode.
        return new PorterDuffColorFilter(main.getColor(R.color.app_green), PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageView) view).getColorFilter());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aScanAndAPhotoWithItsReasonAreSubmittedAsAPartialRoundAfterConfirming() throws Exception {
        ViewGroup points = openClocking();
        ViewGroup gate = points.findViewWithTag("cp1");
        ViewGroup carPark = points.findViewWithTag("cp2");
        assertEquals("Main Gate", ((TextView) gate.getChildAt(0)).getText().toString());
        Spinner plans = main.findViewById(R.id.cl_plan);
        // Two plans are offered, and the first one is selected by default.
        assertEquals(2, plans.getAdapter().getCount());
        assertEquals("08:00 - 10:00", plans.getSelectedItem());

        scan("LSS:site1:cp1:Main Gate");
        photo(carPark);
        // The scan marks the gate's scan icon, and the photo marks the car park's camera icon.
        assertTrue(green(gate.getChildAt(3)));
        assertTrue(green(carPark.getChildAt(2)));
        // nanoTime makes the reason unique, so this round can be told apart from rounds other
        // tests sent.
        String reason = "Lamp broken " + System.nanoTime();
        ((TextView) carPark.getChildAt(1)).setText(reason);

        main.findViewById(R.id.submit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Only two points are done, so the submit asks to confirm a partial round of 2 values.
        assertEquals("Are you sure you want to do partial submit of 2 value(s)?", message(confirm));
        ((ViewGroup) ((ViewGroup) confirm.findViewById(R.id.footer)).getChildAt(0)).getChildAt(1).performClick();
        // The confirming button is child 1 of the footer's first row; the wait then holds until a
        // new dialog replaces the confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("Clocking submitted successfully", message(ShadowDialog.getLatestDialog()));

        JSONObject round = null;
        JSONArray rounds = server.rounds();
        // The round is found by its reason text, and the last match wins.
        for (int i = 0; i < rounds.length(); i++) {
            if (rounds.getJSONObject(i).toString().contains(reason)) {
                round = rounds.getJSONObject(i);
            }
        }
        assertNotNull(round);
        assertEquals("site1", round.getString("siteId"));
        assertEquals("so1", round.getString("userId"));
        assertEquals("08:00 - 10:00", round.getString("planTime"));
        JSONArray clocked = round.getJSONArray("clockingData");
        // cp1 comes first with its scan flag, then cp2 with its reason, and the one photo is sent
        // under images.
        assertEquals(2, clocked.length());
        assertEquals("cp1", clocked.getJSONObject(0).getString("qrId"));
        assertTrue(clocked.getJSONObject(0).getBoolean("scanned"));
        assertEquals("cp2", clocked.getJSONObject(1).getString("qrId"));
        assertEquals(reason, clocked.getJSONObject(1).getString("reason"));
        assertEquals(1, round.getJSONArray("images").length());
    }

    @Test
    public void progressComesBackOnReopeningAndAPhotoWithoutReasonIsRefused() {
        ViewGroup points = openClocking();
        scan("LSS:site1:cp3:Loading Bay");
        photo((ViewGroup) points.findViewWithTag("cp2"));

        // A second activity is built, so the marks checked next must come from stored progress,
        // not from the old views.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup reopened = openClocking();
        ViewGroup loadingBay = reopened.findViewWithTag("cp3");
        ViewGroup carPark = reopened.findViewWithTag("cp2");
        assertNotSame(points, reopened);
        assertTrue(green(loadingBay.getChildAt(3)));
        assertTrue(green(carPark.getChildAt(2)));
        // After a photo, the row's reason field is visible.
        assertEquals(View.VISIBLE, carPark.getChildAt(1).getVisibility());

        main.findViewById(R.id.submit).performClick();
        // With a photo but no reason, submitting sets the error on child 4 and opens no dialog at
        // all.
        assertEquals("Provide reason for image", ((TextView) carPark.getChildAt(4)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
