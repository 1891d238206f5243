/*
 * Runs the officer's and the executive's forms end to end. open signs in, runs UpdateService's
 * start so that users and two sites are stored, and opens a form from the home list. submit sends
 * the form, closes the success popup and finds the stored record by the token typed into it.
 * review opens ConfirmActivity as a notification does, and confirm acknowledges it. Most tests
 * first show one required field refused with no request sent, then check that the review shows the
 * values in disabled fields. Beyond that, the incident report's confirm leads into its
 * after-action review, lost and found checks the conversion of a local time to UTC, and a photo
 * zooms and its stored copy is fetched in the review.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FormsTest extends AppTest {

    /** Typed into each form, to find its stored copy among other tests' ones; quote, backslash and line break included. */
    private final String token = "T" + System.nanoTime() + " \"a\\b\"\nc";

    /** Signs in, runs UpdateService as the tracker starts it (users and sites stored), and picks the item at home. */
    private MainActivity open(String userName, String password, Item item) {
        signIn(userName, password);
        // Called with a null intent, onStartCommand runs the service's start work here; the wait
        // holds until both sites are stored.
        bindUpdateService().onStartCommand(null, 0, 0);
        waitFor(() -> SessionUtils.getSites(context()).size() == 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup home = activity.findViewById(R.id.select_list);
        // Every home entry named like the item is clicked; with none, the title check below fails.
        for (int i = 0; i < home.getChildCount(); i++) {
            if (item.itemName().equals(text(home.getChildAt(i)))) {
                home.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.itemName(), activity.getTitle().toString());
        return activity;
    }

    private static String text(View view) {
        // Trims, so padding around shown text does not matter; the token neither starts nor ends
        // with spaces, so it survives the trim.
        return ((TextView) view).getText().toString().trim();
    }

    private static View child(View view, int... path) {
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void assertShown(String text, View view) {
        assertEquals(text, text(view));
        // Each shown value must also be disabled, which is the review's read-only state.
        assertFalse(view.isEnabled());
    }

    private static long posts(String path) {
        // Counts the requests the server logged under /api/ followed by the path.
        return server.requests().stream().filter(request -> request.optString("path").equals("/api/" + path)).count();
    }

    /** A required field left empty shows its error, and nothing is sent. */
    private static void assertRefused(Activity activity, String path, int id, String error) {
        long before = posts(path);
        activity.findViewById(R.id.submit).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails with a message
        // instead of a NullPointerException; the unchanged count proves no request was sent.
        assertEquals(error, String.valueOf(((TextView) activity.findViewById(id)).getError()));
        assertEquals(before, posts(path));
    }

    /** Submits the form, closes the success popup, and answers the id under which the server stored it. */
    private String submit(Activity activity, String path) throws Exception {
        activity.findViewById(R.id.submit).performClick();
        // Only a dialog that is showing counts as the result popup.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(text(popup.findViewById(R.id.message)).endsWith("submitted successfully"));
        // Child 0 of the footer closes the popup, and idling runs what the close posts.
        child(popup.findViewById(R.id.footer), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject stored = server.records(path);
        for (Iterator<String> ids = stored.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // JSONObject.quote wraps the token in quotes and escapes its quote, backslash and line
            // break, the same form toString writes, so only a field whose whole value equals the
            // token matches.
            if (stored.getJSONObject(id).toString().contains(JSONObject.quote(token))) {
                return id;
            }
        }
        throw new AssertionError("not stored: " + token);
    }

    /** The notification that the server added for a stored form. */
    private static JSONObject notification(String id) throws Exception {
        JSONArray all = server.notifications();
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no notification for " + id);
    }

    /** Opens the review as the notification does, and waits for the report to show. */
    private static ConfirmActivity review(Item item, String id) throws Exception {
        // The intent carries the notification's _id, the record id and the form name, as the
        // notification opens it.
        Intent intent = new Intent(context(), ConfirmActivity.class).putExtra("id", notification(id).getString("_id"))
                .putExtra("itemId", id).putExtra("itemName", item.itemName());
        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
        // The report is shown once the progress bar is hidden.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    private static void confirm(ConfirmActivity review, String id) throws Exception {
        review.findViewById(R.id.confirm).performClick();
        // Confirming finishes the review and marks the notification acknowledged on the server.
        waitFor(review::isFinishing);
        assertTrue(notification(id).optBoolean("acknowledgement"));
    }

    @Test
    public void dailyChecklistNeedsAHandOverUserAndIsReviewedReadOnly() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.DAILY_CHECKLIST);
        ViewGroup items = activity.findViewById(R.id.checklist_item);
        ((TextView) child(items, 0, 3)).setText(token);
        ((TextView) child(items, items.getChildCount() - 1, 0)).setText("Umbrella");
        // The token goes into field 3 of the first checklist row and a name into the last row,
        // then the empty hand-over user is refused; the refusal is counted on the add endpoint,
        // while the record is later looked up under v1/daily-checklist.
        assertRefused(activity, "v1/daily-checklist/add", R.id.checklist_handing_personal, "Invalid user entered");

        type(activity, R.id.checklist_handing_personal, "Ravi Kumar");
        String id = submit(activity, "v1/daily-checklist");
        ConfirmActivity review = review(Item.DAILY_CHECKLIST, id);
        assertShown("Ravi Kumar", review.findViewById(R.id.checklist_handing_personal));
        assertShown(token, child(review.findViewById(R.id.checklist_item), 0, 3));
        confirm(review, id);
    }

    @Test
    public void fireDrillNeedsAnOfficerCountAndIsReviewedReadOnly() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.FIRE_INCIDENT);
        type(activity, R.id.fire_complete_time, "23:59");
        type(activity, R.id.fire_location, token);
        ((CheckBox) child(activity.findViewById(R.id.fire_questions), 0, 1)).setChecked(true);
        // The count field is left empty while the time, the location and the first question's tick
        // are filled.
        assertRefused(activity, "v1/fireIncident", R.id.fire_officer_count, "Officer count is required.");

        type(activity, R.id.fire_officer_count, "3");
        String id = submit(activity, "v1/fireIncident");
        ConfirmActivity review = review(Item.FIRE_INCIDENT, id);
        assertShown(token, review.findViewById(R.id.fire_location));
        assertShown("23:59", review.findViewById(R.id.fire_complete_time));
        assertTrue(((CheckBox) child(review.findViewById(R.id.fire_questions), 0, 1)).isChecked());
        confirm(review, id);
    }

    @Test
    public void incidentReportReviewLeadsToItsAfterActionReview() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.INCIDENT_REPORT);
        type(activity, R.id.incident_no, token);
        type(activity, R.id.incident_description, "Wet floor");
        ((Spinner) activity.findViewById(R.id.incident_sex)).setSelection(1);
        String incident = submit(activity, "v1/incidentReport");
        ConfirmActivity review = review(Item.INCIDENT_REPORT, incident);
        assertShown(token, review.findViewById(R.id.incident_no));
        // Sex selection 1 is shown back as Female.
        assertEquals("Female", ((Spinner) review.findViewById(R.id.incident_sex)).getSelectedItem());

        // Confirming an incident report does not close the review: the same activity turns into
        // the after-action review form, with the incident description copied in.
        review.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Item.AFTER_ACTION_REVIEW.itemName(), review.getTitle().toString());
        assertEquals(View.VISIBLE, review.findViewById(R.id.submit).getVisibility());
        assertEquals("Wet floor", text(review.findViewById(R.id.aar_description)));
        assertRefused(review, "v1/actionReview", R.id.aar_incident_type, "Provide Incident type");
        type(review, R.id.aar_incident_type, "Slip");
        // Submitting the after-action review finishes the activity, acknowledges the incident's
        // notification, and stores the incident's id in the new record.
        String id = submit(review, "v1/actionReview");
        waitFor(review::isFinishing);
        assertTrue(notification(incident).optBoolean("acknowledgement"));
        assertEquals(incident, server.records("v1/actionReview").getJSONObject(id).getString("incidentId"));

        // A second after-action review for the same incident is refused with a popup, and the form
        // stays an incident report.
        ConfirmActivity again = review(Item.INCIDENT_REPORT, incident);
        again.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AAR for this incident is already submitted", text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        assertEquals(Item.INCIDENT_REPORT.itemName(), again.getTitle().toString());

        ConfirmActivity aar = review(Item.AFTER_ACTION_REVIEW, id);
        assertShown("Slip", aar.findViewById(R.id.aar_incident_type));
        assertShown(token, aar.findViewById(R.id.aar_report));
        // The reporter shown was not typed by the test.
        assertShown("Sam Lee", aar.findViewById(R.id.aar_reporter));
        confirm(aar, id);
    }

    @Test
    public void lostAndFoundNeedsALocationAndIsReviewedReadOnly() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.LOST_AND_FOUND);
        type(activity, R.id.lost_informant, token);
        ((TextView) child(activity.findViewById(R.id.lost_item), 0, 0)).setText("Umbrella");
        ((TextView) child(activity.findViewById(R.id.lost_item), 0, 1)).setText("1");
        assertRefused(activity, "v1/items/found", R.id.lost_location, "Location value is required");

        type(activity, R.id.lost_location, "Lobby");
        // A date on the other side of a daylight-saving change from today keeps its own offset.
        ZoneId london = ZoneId.of("Europe/London");
        LocalDate date = LocalDate.now().withDayOfYear(london.getRules().isDaylightSavings(Instant.now()) ? 15 : 196);
        type(activity, R.id.lost_date, date.format(Constants.Format.NEW_DATE));
        type(activity, R.id.lost_time, "10:00");
        // London is the default zone only while submitting, and the old default comes back in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(london));
        String id;
        try {
            id = submit(activity, "v1/items/found");
        } finally {
            TimeZone.setDefault(zone);
        }
        // The expected value converts the same local time in London to UTC and formats it with
        // NEW_DATE_TIME.
        assertEquals(Constants.Format.NEW_DATE_TIME.format(date.atTime(10, 0).atZone(london).withZoneSameInstant(ZoneOffset.UTC)),
                server.records("v1/items/found").getJSONObject(id).getString("dateTime"));
        ConfirmActivity review = review(Item.LOST_AND_FOUND, id);
        assertShown(token, review.findViewById(R.id.lost_informant));
        assertShown("Umbrella", child(review.findViewById(R.id.lost_item), 0, 0));
        confirm(review, id);
    }

    @Test
    public void officerFeedbackIsReviewedReadOnly() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.OFFICER_FEEDBACK);
        type(activity, R.id.officer_comments, token);
        String id = submit(activity, "v1/officerFeedback");

        ConfirmActivity review = review(Item.OFFICER_FEEDBACK, id);
        // The site shown was not typed by the test.
        assertEquals("Harbour Tower", text(review.findViewById(R.id.officer_site)));
        assertShown(token, review.findViewById(R.id.officer_comments));
        // This review has no submit button, unlike the incident report's.
        assertEquals(View.GONE, review.findViewById(R.id.submit).getVisibility());
        confirm(review, id);
    }

    @Test
    public void jobAppraisalNeedsAnEmployeeAndIsReviewedReadOnly() throws Exception {
        MainActivity activity = open("executive", "exec123", Item.JOB_APPRAISAL);
        ((Spinner) activity.findViewById(R.id.appraisal_period)).setSelection(2);
        type(activity, R.id.appraisal_strength, token);
        type(activity, R.id.appraisal_improvement, "Report writing");
        type(activity, R.id.appraisal_plan, "Writing course");
        assertRefused(activity, "v1/jobAppraisal", R.id.appraisal_employee, "Please provide employee");

        type(activity, R.id.appraisal_employee, "Ravi Kumar");
        String id = submit(activity, "v1/jobAppraisal");
        ConfirmActivity review = review(Item.JOB_APPRAISAL, id);
        assertShown("Ravi Kumar", review.findViewById(R.id.appraisal_employee));
        // Selection 2 of the period spinner is shown back as Quarterly.
        assertEquals("Quarterly", ((Spinner) review.findViewById(R.id.appraisal_period)).getSelectedItem());
        assertShown("24", review.findViewById(R.id.appraisal_summary));
        assertShown(token, review.findViewById(R.id.appraisal_strength));
        confirm(review, id);
    }

    private static void assertZooms(Activity activity, View photo, Bitmap bitmap) {
        // Tapping the photo shows the zoom view with the very same bitmap instance; tapping the
        // zoom hides it again.
        ImageView zoom = activity.findViewById(R.id.zoom);
        photo.performClick();
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertSame(bitmap, ((BitmapDrawable) zoom.getDrawable()).getBitmap());
        zoom.performClick();
        assertEquals(View.GONE, zoom.getVisibility());
    }

    @Test
    public void aPhotoZoomsAndItsStoredCopyIsFetchedOnTapInTheReview() throws Exception {
        MainActivity activity = open("officer", "officer123", Item.INCIDENT_REPORT);
        type(activity, R.id.incident_no, token);
        // Camera permission is granted so the camera tap starts the capture intent answered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.image_camera).performClick();
        // Width and height differ, so a swapped size would fail the checks on the fetched copy.
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertZooms(activity, child(activity.findViewById(R.id.incident_thumbnails), 0, 0), photo);
        String id = submit(activity, "v1/incidentReport");

        ConfirmActivity review = review(Item.INCIDENT_REPORT, id);
        // Tapping the review's thumbnail fetches the stored copy; the drawable is read only after
        // the wait on hasOnClickListeners.
        ImageView cloud = (ImageView) child(review.findViewById(R.id.incident_thumbnails), 0, 0);
        cloud.performClick();
        waitFor(cloud::hasOnClickListeners);
        Bitmap fetched = ((BitmapDrawable) cloud.getDrawable()).getBitmap();
        // The fetched copy keeps the 8x6 size of the captured bitmap, and then zooms like the
        // original.
        assertEquals(8, fetched.getWidth());
        assertEquals(6, fetched.getHeight());
        assertZooms(review, cloud, fetched);
    }
}
