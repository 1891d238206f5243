/*
 * Drives MainActivity through its Settings menu to exercise the clocking-point upload and delete
 * tools against the test server from AppTest. Each test checks both what the screen shows and what
 * server.clockingPoints reports. Before the activity is built, every test signs in as the
 * executive, adds site2 to the local site table, installs a scanner and binds UpdateService. Scans
 * are simulated by taking the SCAN intent and feeding back a result. Codes carry
 * System.nanoTime(), so points that earlier tests left on the shared server can't match.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The OE's two clocking-point tools in Settings, on site2 "Riverside Mall" (the round's points are on site1). */
public class ClockingPointsTest extends AppTest {

    /**
     * Built fresh for each test in openHome and used by every helper to find views and deliver
     * results.
     */
    private MainActivity main;

    @Before
    public void openHome() {
        // Sign-in stores the user and site1. Site2 is saved afterwards so that the local site
        // table holds both, and listedPoint then expects Riverside Mall at spinner position 2.
        signIn("executive", "exec123");
        SiteDataSource sites = new SiteDataSource(context());
        sites.open();
        sites.saveSite("site2", "Riverside Mall");
        sites.close();
        // Without these two steps, the barcode button would offer a download instead of scanning,
        // and MainActivity would bind a null UpdateService.
        installScanner();
        bindUpdateService();
        // setup runs create, start and resume, so the home screen is live before any test step.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Menu's Settings (MENU_ITEMS index 5), then the tool's row. */
    private void openSetting(String name, int viewId) {
        shadowOf(main).clickMenuItem(5);
        // The Settings fragment's view is not there right after the click; waitFor idles the main
        // looper until it is.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.fragment).getView() != null);
        ArrayList<View> rows = new ArrayList<>();
        // Finds views whose text contains the tool's name and clicks the first one.
        main.findViewById(R.id.fragment).findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // A tool counts as open once a view found only in it appears, such as site_name for upload
        // or sites for delete.
        waitFor(() -> main.findViewById(viewId) != null);
    }

    private void scan(String contents) {
        main.findViewById(R.id.barcode).performClick();
        // The barcode click starts the scanner's SCAN intent. The test takes that intent and
        // answers with RESULT_OK and the SCAN_RESULT extras, as the scanner app would return them.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_BYTES", contents.getBytes()));
    }

    /**
     * Looks the point up on the server by its QR contents. Null means the server has no such
     * point, which the delete tests rely on.
     */
    private static JSONObject point(String siteId, String contents) throws Exception {
        JSONArray points = server.clockingPoints(siteId);
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).getJSONObject("qrData").getString("contents").equals(contents)) {
                return points.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Reads the text of the message view that both popup layouts share.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void scannedCodesReachTheServerAsPointsOfTheChosenSite() throws Exception {
        openSetting("Upload Clocking Points", R.id.site_name);
        ((TextView) main.findViewById(R.id.site_name)).setText("Riverside Mall");
        // The nanoTime suffix keeps the code unique, so a point left on the server by an earlier
        // run can't satisfy the final check.
        String code = "LSS:site2:new:Roof Door " + System.nanoTime();
        scan(code);
        // One scan adds one row to the pending list.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.container)).getChildCount());

        main.findViewById(R.id.submit).performClick();
        // The upload runs off the main thread, and its result shows up as a dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("1 clocking point(s) uploaded", message(ShadowDialog.getLatestDialog()));
        assertNotNull(point("site2", code));
    }

    @Test
    public void anUnknownSiteIsRefused() {
        openSetting("Upload Clocking Points", R.id.site_name);
        TextView site = main.findViewById(R.id.site_name);
        site.setText("Nowhere");
        scan("LSS:site2:new:Nowhere Gate");

        main.findViewById(R.id.submit).performClick();
        // The site is rejected on the field itself, before any request. Robolectric resets the
        // latest dialog between tests, so null here means no dialog opened at all.
        assertEquals("Enter a valid Site", site.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Uploads a point to site2, opens the delete tool on site2 and answers the point's row. */
    private ViewGroup listedPoint(String contents) throws Exception {
        // The point is created with a direct request as the signed-in user, so the delete tool
        // finds it on the server when it loads. JSONObject.quote turns the contents into a JSON
        // string.
        HttpUtils.postRequest(SessionUtils.getUser(context()), "{\"siteId\":\"site2\", \"qrCodes\":["
                + JSONObject.quote(contents) + "]}", Constants.EndPoints.Feature.CLOCKING_POINTS_UPLOAD_URL);
        String id = point("site2", contents).getString("_id");
        openSetting("Delete Clocking Points", R.id.sites);

        Spinner sites = main.findViewById(R.id.sites);
        // Position 2 must be site2; selecting it loads that site's points.
        assertEquals("Riverside Mall", sites.getAdapter().getItem(2));
        sites.setSelection(2);
        ViewGroup points = main.findViewById(R.id.barcode_container);
        // Rows are tagged with the point's server _id, and they appear only after the list has
        // loaded.
        waitFor(() -> points.findViewWithTag(id) != null);
        return points.findViewWithTag(id);
    }

    /** Taps the row's remove icon and answers yes to the confirmation. */
    private static void remove(ViewGroup row, String name) {
        // Child 0 of a row is the name and child 1 is the remove icon.
        row.getChildAt(1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The footer's child 0 holds the cancel and confirm buttons in that order, so index 1
        // confirms.
        assertEquals("Are you sure you want to delete this point?\n" + name, message(confirm));
        ((ViewGroup) ((ViewGroup) confirm.findViewById(R.id.footer)).getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void aConfirmedDeleteRemovesThePointOnScreenAndOnTheServer() throws Exception {
        String name = "Side Exit " + System.nanoTime();
        String contents = "LSS:site2:new:" + name;
        ViewGroup row = listedPoint(contents);
        // Besides the new point, exactly one view in the list contains Lobby, so the list shows
        // site2's other points too.
        ArrayList<View> lobby = new ArrayList<>();
        ((View) row.getParent()).findViewsWithText(lobby, "Lobby", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, lobby.size());

        assertEquals(name, ((TextView) row.getChildAt(0)).getText().toString());
        remove(row, name);
        // A confirmed delete detaches the row from the list.
        waitFor(() -> row.getParent() == null);
        // The server lookup then finds nothing for these contents.
        assertNull(point("site2", contents));
    }

    @Test
    public void aDeleteThatTheServerRefusesShowsItsMessage() throws Exception {
        String name = "Back Gate " + System.nanoTime();
        String contents = "LSS:site2:new:" + name;
        // Deleting the point directly first means the app's own delete meets a refusal.
        ViewGroup row = listedPoint(contents);
        // already deleted elsewhere
        HttpUtils.deleteRequest(Constants.EndPoints.Feature.CLOCKING_POINTS_DELETE_URL + point("site2", contents).getString("_id"),
                context());

        remove(row, name);
        // The dialog shows the server's own message, not a fixed text.
        waitFor(() -> "No such clocking point".equals(message(ShadowDialog.getLatestDialog())));
    }
}
