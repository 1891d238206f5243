/*
 * Robolectric test of the Occurrence Book. It posts an occurrence through the form, checks that it
 * reached the test server, then finds it again on the view screen, first by date range and then by
 * period. The helpers drive the screen as a user would: open() taps a row found by its text, and
 * pick() sets a date through the dialog that a field opens. show() runs the search and looks for
 * the subject, and closePopup() reads and dismisses the app's message popup. find() is the shared
 * depth-first text search, and idle() runs queued main-thread work after each step.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.utils.Constants;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OccurrenceBookTest extends AppTest {

    @Test
    public void aPostedOccurrenceIsListedForADateRangeAndForAPeriod() throws Exception {
        MainActivity activity = openMain();
        open(activity, "Occurrence Book");
        activity.findViewById(R.id.post_occurrence).performClick();
        idle();
        // nanoTime makes the subject unique, so the matches below cannot come from a post made on
        // the same server by an earlier run.
        String subject = "Gate left open " + System.nanoTime();
        // Three days back falls inside the five-day range searched below.
        pick(activity.findViewById(R.id.post_date), LocalDate.now().minusDays(3));
        ((TextView) activity.findViewById(R.id.post_subject)).setText(subject);
        ((TextView) activity.findViewById(R.id.post_occurrence)).setText("Found unlocked at the loading bay");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Occurrence posted successfully", closePopup());
        // The server record, found by subject, must carry the officer's site.
        assertEquals("site1", posted(subject).getString("siteId"));

        open(activity, "Occurrence Book");
        TextView from = activity.findViewById(R.id.occ_date_from);
        TextView to = activity.findViewById(R.id.occ_date_to);
        pick(from, LocalDate.now().minusDays(5));
        pick(to, LocalDate.now());
        // The to field shows the picked date in the NEW_DATE format.
        assertEquals(LocalDate.now().format(Constants.Format.NEW_DATE), to.getText().toString());
        assertNotNull(show(activity, subject));
        // Seven days back is before from, which is five days back; the screen is expected to set
        // to equal to from instead.
        pick(to, LocalDate.now().minusDays(7));
        assertEquals(from.getText().toString(), to.getText().toString());

        // This switches to searching by period. Selection 0 must leave out the three-day-old post,
        // and selection 1 must include it.
        activity.findViewById(R.id.period_choice).performClick();
        ((Spinner) activity.findViewById(R.id.occ_period)).setSelection(0);
        assertNull(show(activity, subject));
        ((Spinner) activity.findViewById(R.id.occ_period)).setSelection(1);
        assertNotNull(show(activity, subject));
    }

    /** Signs the officer in and opens the home screen, with UpdateService bound as on a device. */
    private static MainActivity openMain() {
        signIn("officer", "officer123");
        UpdateService service = bindUpdateService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void open(MainActivity activity, String item) {
        idle();
        // Searches the whole fragment container, so the row is found by its exact text wherever it
        // sits. If no row matches, find returns null and the click throws.
        find(activity.findViewById(R.id.fragment), item).performClick();
        idle();
    }

    private static void pick(TextView field, LocalDate date) {
        field.performClick();
        // The dialog that the click just opened is the latest one Robolectric recorded.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0 while LocalDate months start at 1, so June (6) is passed as
        // 5.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Views the occurrences and gives the listed one with that subject, if any. */
    private static View show(MainActivity activity, String subject) {
        activity.findViewById(R.id.view_occurrence).performClick();
        // The results are in once the progress indicator is gone.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Returns null when no listed occurrence has exactly that subject.
        return find(activity.findViewById(R.id.occurrences), subject);
    }

    private static String closePopup() {
        // The date pickers shown earlier are not AppCompatDialogs, so this check passes over them
        // while they are still the latest dialog and waits for the app's popup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppCompatDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        String message = ((TextView) popup.findViewById(R.id.message)).getText().toString();
        ((ViewGroup) popup.findViewById(R.id.footer)).getChildAt(0).performClick();
        idle();
        return message;
    }

    private static JSONObject posted(String subject) throws Exception {
        JSONArray occurrences = server.occurrences();
        for (int i = 0; i < occurrences.length(); i++) {
            // getString throws JSONException on an entry without a subject, which this method
            // declares.
            if (subject.equals(occurrences.getJSONObject(i).getString("subject"))) {
                return occurrences.getJSONObject(i);
            }
        }
        throw new AssertionError("not posted: " + subject);
    }

    private static TextView find(View view, String text) {
        // The search is depth-first, checking a parent before its children. Buttons are TextViews
        // too, so a button whose label matches can be returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
