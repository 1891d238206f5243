/*
 * Checks the executive's forms end to end. open signs the executive in, stores two users and opens
 * a form from the home list. refused shows one required field being rejected without a send.
 * submitAndReview sends the form, finds the record it added by comparing the server's record keys
 * before and after, and opens ConfirmActivity with the extras a notification carries. Each test
 * then checks that the review shows the entered values in disabled fields and confirms it, which
 * must set the notification's acknowledgement. Several values hold quotes, backslashes or line
 * breaks, so they check that escaping survives the round trip to the server and back.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.service.UpdateService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The OE's forms from the home list: each is sent, then reviewed read-only and acknowledged. */
public class ExecutiveFormsTest extends AppTest {

    /** Signs the OE in, with the users that UpdateService keeps, and picks the item from the home list. */
    private MainActivity open(Item item) {
        signIn("executive", "exec123");
        // Two users are stored locally before the activity is built; the name fields typed later
        // use their names.
        UserDataSource users = new UserDataSource(context());
        users.open();
        for (String[] each : new String[][] { { "oe1", "Olivia", "Tan" }, { "so2", "Ravi", "Kumar" } }) {
            User user = new User();
            user.setUserId(each[0]);
            user.setFirstName(each[1]);
            user.setLastName(each[2]);
            users.saveUser(user);
        }
        users.close();
        bindUpdateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup list = main.findViewById(R.id.select_list);
        // Clicks every entry whose text equals the item's name; with none, nothing opens and later
        // view lookups fail.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (item.itemName().equals(text(list.getChildAt(i)))) {
                list.getChildAt(i).performClick();
            }
        }
        // Runs the work the click posted to the main looper, so the form's views exist when the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The view at these child indices under the view. */
    private static View child(View view, int... indices) {
        // Each index descends one level; a view that is not a ViewGroup on the way throws
        // ClassCastException.
        for (int index : indices) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static Object picked(View spinner) {
        return ((Spinner) spinner).getSelectedItem();
    }

    /** The message of the popup shown last, if any. */
    private static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Answers null when there is no dialog, or when the dialog has no message view, such as a
        // picker, so callers can poll it.
        View message = null == dialog ? null : dialog.findViewById(R.id.message);
        return null == message ? null : text(message);
    }

    /** Submitting is refused on the field, and nothing is sent. */
    private static void refused(Activity screen, int field, String error) {
        screen.findViewById(R.id.submit).performClick();
        // A missing error makes getError null, and the test fails with a NullPointerException; a
        // hidden progress bar is taken as the sign that nothing was sent.
        assertEquals(error, ((TextView) screen.findViewById(field)).getError().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    private static void pickTime(Activity screen, int field, int hour, int minute) {
        screen.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set, then the positive button runs the picker's callback as a user's OK
        // would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Submits, then opens the review of the record it stored, as its notification does. */
    private static ConfirmActivity submitAndReview(Activity screen, Item item, String path) throws Exception {
        Set<String> before = new HashSet<>();
        // Keys present before the submit are remembered, so the new record can be picked out.
        server.records(path).keys().forEachRemaining(before::add);
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> popup() != null);
        assertEquals(item.itemName() + " submitted successfully", popup());

        String id = null;
        for (Iterator<String> it = server.records(path).keys(); it.hasNext(); ) {
            String key = it.next();
            // Keeps the last key not seen before; if several were added, the iteration order of
            // keys decides.
            id = before.contains(key) ? id : key;
        }
        // The extras match a notification: id is the notification's _id, itemId is the record key,
        // and itemName is the form's name.
        Intent intent = new Intent(context(), ConfirmActivity.class).putExtra("id", notification(id).getString("_id"))
                .putExtra("itemId", id).putExtra("itemName", item.itemName());
        ConfirmActivity review = Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
        // The review is ready once its progress bar is hidden.
        waitFor(() -> review.findViewById(R.id.progress).getVisibility() == View.GONE);
        return review;
    }

    private static JSONObject notification(String itemId) throws Exception {
        JSONArray all = server.notifications();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(itemId)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no notification for " + itemId);
    }

    /** Confirming the review acknowledges its notification on the server and closes the review. */
    private static void confirm(ConfirmActivity review) throws Exception {
        review.findViewById(R.id.confirm).performClick();
        waitFor(review::isFinishing);
        assertTrue(notification(review.getIntent().getStringExtra("itemId")).optBoolean("acknowledgement"));
    }

    @Test
    public void onTheJobTrainingIsReviewed() throws Exception {
        MainActivity main = open(Item.ON_THE_JOB_TRAINING);
        type(main, R.id.ojt_trainee, "Ravi Kumar");
        // Quotes and a backslash check that the values are escaped and read back unchanged.
        type(main, R.id.ojt_location, "Loading \"Bay\"");
        ((TextView) child(main.findViewById(R.id.ojt_concern), 0, 0)).setText("Radio \\ \"call signs\"");
        // With no period chosen, the error is set on the view with id error.
        refused(main, R.id.error, "Select a valid period");

        ((Spinner) main.findViewById(R.id.ojt_period)).setSelection(2);
        ConfirmActivity review = submitAndReview(main, Item.ON_THE_JOB_TRAINING, "v1/jobTraining");
        assertEquals("Ravi Kumar", text(review.findViewById(R.id.ojt_trainee)));
        // Selection 2 of the period spinner is shown back as 2 Weeks.
        assertEquals("2 Weeks", picked(review.findViewById(R.id.ojt_period)));
        assertEquals("Loading \"Bay\"", text(review.findViewById(R.id.ojt_location)));
        assertEquals("Radio \\ \"call signs\"", text(child(review.findViewById(R.id.ojt_concern), 0, 0)));
        // A disabled field is how the review marks a value as read-only.
        assertFalse(review.findViewById(R.id.ojt_location).isEnabled());
        confirm(review);
    }

    @Test
    public void operationVisitIsReviewed() throws Exception {
        MainActivity main = open(Item.CLIENT_VISIT);
        main.findViewById(R.id.operation).performClick();
        // Idling after the tap lets the operation form's views appear before they are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) child(main.findViewById(R.id.op_officer), 0, 0)).setText("Ravi Kumar");
        type(main, R.id.op_feedback, "Gate log kept well");
        type(main, R.id.op_comments, "More patrols\n\"at night\"");
        type(main, R.id.op_client_name, "Mei Wong");
        refused(main, R.id.op_client_designation, "Provide client designation");

        type(main, R.id.op_client_designation, "Facility Manager");
        // The form opened from the client visit entry is submitted as an operation visit, and its
        // name is the one the success message uses.
        ConfirmActivity review = submitAndReview(main, Item.OPERATION_VISIT, "v1/operationVisit");
        assertEquals("Ravi Kumar", text(child(review.findViewById(R.id.op_officer), 0, 0)));
        assertEquals("More patrols\n\"at night\"", text(review.findViewById(R.id.op_comments)));
        assertFalse(review.findViewById(R.id.op_comments).isEnabled());
        confirm(review);
    }

    @Test
    public void siteVisitShowsTheDesignationPicked() throws Exception {
        MainActivity main = open(Item.CLIENT_VISIT);
        main.findViewById(R.id.site).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty conductor is refused as an invalid user.
        refused(main, R.id.site_conductor, "Invalid user entered");

        type(main, R.id.site_conductor, "Olivia Tan");
        ((Spinner) main.findViewById(R.id.site_designation)).setSelection(2);
        // A time picked as 9 and 15 comes back as 09:15, with a leading zero.
        pickTime(main, R.id.site_time_in, 9, 15);
        pickTime(main, R.id.site_time_out, 10, 45);
        ConfirmActivity review = submitAndReview(main, Item.SITE_VISIT, "v1/siteVisit");
        // Selection 2 of the designation spinner is shown back as Senior Security Officer.
        assertEquals("Senior Security Officer", picked(review.findViewById(R.id.site_designation)));
        assertEquals("Olivia Tan", text(review.findViewById(R.id.site_conductor)));
        assertEquals("09:15", text(review.findViewById(R.id.site_time_in)));
        assertFalse(review.findViewById(R.id.site_designation).isEnabled());
        confirm(review);
    }

    @Test
    public void performanceEvalShowsTheRatingsPicked() throws Exception {
        MainActivity main = open(Item.PERFORMANCE_EVALUATION);
        refused(main, R.id.eval_emp_name, "Invalid user entered");

        type(main, R.id.eval_emp_name, "Ravi Kumar");
        for (int id : new int[] { R.id.eval_objectives, R.id.eval_accomplishments, R.id.eval_summary, R.id.eval_plan,
                R.id.eval_target, R.id.eval_performance }) {
            type(main, id, "Steady on nights");
        }
        ((Spinner) child(main.findViewById(R.id.eval_items), 0, 2, 0)).setSelection(2);
        ConfirmActivity review = submitAndReview(main, Item.PERFORMANCE_EVALUATION, "v1/performanceEvaluation");
        assertEquals("Fully Meets", picked(child(review.findViewById(R.id.eval_items), 0, 2, 0)));
        assertEquals("Ravi Kumar", text(review.findViewById(R.id.eval_emp_name)));
        assertFalse(review.findViewById(R.id.eval_summary).isEnabled());
        confirm(review);
    }

    @Test
    public void refresherTrainingIsReviewed() throws Exception {
        MainActivity main = open(Item.REFRESHER_TRAINING);
        refused(main, R.id.refresher_topic, "Enter topic of training");

        type(main, R.id.refresher_topic, "Baton handling");
        ((TextView) child(main.findViewById(R.id.refresher_officers), 0, 0)).setText("Ravi Kumar");
        ConfirmActivity review = submitAndReview(main, Item.REFRESHER_TRAINING, "v1/refresherTraining");
        assertEquals("Baton handling", text(review.findViewById(R.id.refresher_topic)));
        assertEquals("Ravi Kumar", text(child(review.findViewById(R.id.refresher_officers), 0, 0)));
        assertFalse(review.findViewById(R.id.refresher_topic).isEnabled());
        confirm(review);
    }

    @Test
    public void shiftSupervisorChecklistShowsDateRemarksAndTicks() throws Exception {
        MainActivity main = open(Item.SHIFT_SUPERVISOR_CHECKLIST);
        type(main, R.id.shift_remarks, "All posts \"manned\"");
        refused(main, R.id.shift_address, "Address value is required");

        type(main, R.id.shift_address, "1 Harbour Road");
        main.findViewById(R.id.shift_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 comes back as 03 in the review.
        picker.updateDate(2025, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date callback before the time picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        pickTime(main, R.id.shift_time, 22, 5);
        ((CheckBox) child(main.findViewById(R.id.turnout_questions), 1, 2)).setChecked(true);
        ((TextView) child(main.findViewById(R.id.turnout_questions), 1, 1)).setText("Cap\n\"missing\"");
        // In the checklist, row 1 holds a note at child 1 and a tick box at child 2; both must
        // come back in the review.
        ConfirmActivity review = submitAndReview(main, Item.SHIFT_SUPERVISOR_CHECKLIST, "v1/supervisorChecklist");
        assertEquals("2025/03/14 22:05", text(review.findViewById(R.id.shift_date)) + " " + text(review.findViewById(R.id.shift_time)));
        assertEquals("All posts \"manned\"", text(review.findViewById(R.id.shift_remarks)));
        assertTrue(((CheckBox) child(review.findViewById(R.id.turnout_questions), 1, 2)).isChecked());
        assertEquals("Cap\n\"missing\"", text(child(review.findViewById(R.id.turnout_questions), 1, 1)));
        assertFalse(review.findViewById(R.id.shift_address).isEnabled());
        confirm(review);
    }

    @Test
    public void clientSatisfactionIsSentWithAValidEmail() {
        MainActivity main = open(Item.CLIENT_SATISFACTION);
        type(main, R.id.client_name, "Mei Wong");
        // An address without a domain is refused as an invalid email.
        type(main, R.id.client_email, "mei.wong@");
        type(main, R.id.client_designation, "Facility Manager");
        refused(main, R.id.client_email, "Provide a valid client email");

        type(main, R.id.client_email, "mei.wong@harbour.example");
        main.findViewById(R.id.submit).performClick();
        waitFor(() -> popup() != null);
        assertEquals("Client Satisfaction submitted successfully", popup());
        // The stored records are read as JSON text, so the check matches the email key and value
        // exactly as serialized.
        assertTrue(server.records("v1/clientSatisfaction").toString().contains("\"email\":\"mei.wong@harbour.example\""));
    }
}
