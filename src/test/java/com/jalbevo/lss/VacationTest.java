/*
 * Tests the vacation screens reached from MainActivity. A guard reads their leave balance and
 * applies for leave with picked dates. An executive approves the request from the notifications
 * list, and the guard's used days then rise by the request's working days. Helpers sign in and
 * open the home screen, click through the Vacation entry, and set dates through the
 * DatePickerDialog that a date field opens. Others close the app's popup and return its message,
 * and look up the application, its notification and the request log in the records the test server
 * keeps. Main-looper work is idled after each UI step, so posted updates have run before views are
 * read.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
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

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VacationTest extends AppTest {

    @Test
    public void anApprovedRequestAddsItsWorkingDaysToTheUsedBalance() throws Exception {
        MainActivity guard = openBalance();
        // Assigned days are fixed by the server data; the used count is read first and only its
        // rise is asserted.
        assertEquals("14", balance(guard, "Annual Leave", 2));
        assertEquals("10", balance(guard, "Sick Leave", 2));
        int used = Integer.parseInt(balance(guard, "Annual Leave", 4));

        MainActivity form = openApply("guard", "guard123");
        ((Spinner) form.findViewById(R.id.vacation_type)).setSelection(1);
        // next(MONDAY) gives the Monday strictly after today, so the range is in the future and
        // starts on a known weekday.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        pick(form.findViewById(R.id.start_date), monday);
        pick(form.findViewById(R.id.end_date), monday.plusDays(8));
        // Monday to the Tuesday eight days later spans 9 calendar days, including one Sunday,
        // giving 9 - 1 = 8.
        assertEquals("8", text(form.findViewById(R.id.duration)));
        // nanoTime makes the comment unique, so vacation(comment) finds this request among any
        // earlier ones.
        String comment = "Family visit " + System.nanoTime();
        ((TextView) form.findViewById(R.id.comments)).setText(comment);
        form.findViewById(R.id.submit).performClick();
        assertEquals("Vacation applied successfully", closePopup());
        // The server id is kept to find this request's notification after approval.
        String id = vacation(comment).getString("_id");
        assertEquals("PENDING", vacation(comment).getString("status"));

        MainActivity approver = openMain("executive", "exec123");
        shadowOf(approver).clickMenuItem(3);
        // The notifications list is read only once the progress view is gone.
        waitFor(() -> approver.findViewById(R.id.progress).getVisibility() == View.GONE);
        ViewGroup requests = approver.findViewById(R.id.notifications);
        // The last row is clicked; the wait below passes only if it opened this test's request,
        // identified by its unique comment.
        requests.getChildAt(requests.getChildCount() - 1).performClick();
        waitFor(() -> comment.equals(text(approver.findViewById(R.id.comments))));
        assertEquals("8 Day(s)", text(approver.findViewById(R.id.duration)));
        approver.findViewById(R.id.approve).performClick();
        assertEquals("Vacation approved", closePopup());
        assertEquals("APPROVED", vacation(comment).getString("status"));
        // The approval's notification is marked acknowledged on the server later, so the test
        // waits for the flag before rereading the balance.
        waitFor(() -> acknowledged(id));

        MainActivity again = openBalance();
        // The approved 8-day request adds exactly 8 to the used annual days.
        assertEquals(String.valueOf(used + 8), balance(again, "Annual Leave", 4));
    }

    @Test
    public void theDurationTakesOneDayOffForEachSundayInTheRange() {
        MainActivity form = openApply("officer", "officer123");
        TextView start = form.findViewById(R.id.start_date);
        TextView end = form.findViewById(R.id.end_date);
        LocalDate wednesday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
        pick(start, wednesday);
        // Wednesday to Sunday is 5 calendar days with one Sunday, so 4.
        pick(end, wednesday.plusDays(4));
        assertEquals("4", text(form.findViewById(R.id.duration)));
        // Start and end both on the same Sunday: 1 day minus 1 Sunday gives 0.
        pick(start, wednesday.plusDays(4));
        assertEquals("0", text(form.findViewById(R.id.duration)));
        // End moves first, so start never lies after end between picks.
        pick(end, wednesday.plusDays(12));
        pick(start, wednesday.plusDays(6));
        // Tuesday (+6) to Monday (+12) is 7 days with one Sunday (+11), so 6.
        assertEquals("6", text(form.findViewById(R.id.duration)));
    }

    @Test
    public void applyingWithNoTypePickedIsRefused() {
        MainActivity form = openApply("officer", "officer123");
        LocalDate wednesday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.WEDNESDAY));
        pick(form.findViewById(R.id.start_date), wednesday);
        pick(form.findViewById(R.id.end_date), wednesday);
        // Counts applyVacation requests already logged, so the later comparison sees only what
        // this click adds.
        long sent = applications();
        form.findViewById(R.id.submit).performClick();
        assertEquals("Please select a vacation type", ((TextView) form.findViewById(R.id.error)).getError().toString());
        // Posted work runs before recounting, so a request sent after the click would still be
        // counted.
        idle();
        assertEquals(sent, applications());
    }

    private static MainActivity openBalance() {
        MainActivity activity = openMain("guard", "guard123");
        open(activity, R.id.vacation_balance);
        // balance gives null until the container and the Annual Leave row exist, so this waits for
        // the server's data.
        waitFor(() -> balance(activity, "Annual Leave", 4) != null);
        return activity;
    }

    private static MainActivity openApply(String user, String password) {
        MainActivity activity = openMain(user, password);
        open(activity, R.id.apply_vacation);
        // Waits until the type spinner holds three entries, so setSelection(1) in a test has an
        // entry to select.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.vacation_type)).getCount() == 3);
        return activity;
    }

    /** Signs in and opens the home screen, with UpdateService bound as on a device. */
    private static MainActivity openMain(String user, String password) {
        signIn(user, password);
        UpdateService service = bindUpdateService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void open(MainActivity activity, int choice) {
        ViewGroup home = (ViewGroup) activity.findViewById(R.id.select_list);
        for (int i = 0; i < home.getChildCount(); i++) {
            // The Vacation row is found by its text, not its position in the home list.
            if ("Vacation".equals(text(home.getChildAt(i)))) {
                home.getChildAt(i).performClick();
            }
        }
        idle();
        // The choice view is looked up only after the Vacation click has been idled through.
        activity.findViewById(choice).performClick();
        idle();
    }

    /** The text of a leave type's row: child 2 is its assigned days, child 4 its used days. */
    private static String balance(MainActivity activity, String type, int child) {
        ViewGroup rows = activity.findViewById(R.id.balance_container);
        // rows is null while the balance screen is not shown, and then the method gives null.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (type.equals(text(row.getChildAt(0)))) {
                return text(row.getChildAt(child));
            }
        }
        return null;
    }

    private static void pick(TextView field, LocalDate date) {
        field.performClick();
        // The field's click opens a DatePickerDialog, taken here as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based while LocalDate's run 1 to 12; March (3) is passed as
        // 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String closePopup() {
        // Only a showing AppCompatDialog counts; a DatePickerDialog is not one, so an earlier
        // picker can't be mistaken for the popup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppCompatDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        String message = text(popup.findViewById(R.id.message));
        ((ViewGroup) popup.findViewById(R.id.footer)).getChildAt(0).performClick();
        idle();
        return message;
    }

    private static JSONObject vacation(String comment) throws Exception {
        // Stored applications keyed by id; the first with the matching comment is returned, and no
        // match throws an AssertionError.
        JSONObject vacations = server.records("v1/vacation");
        for (Iterator<String> ids = vacations.keys(); ids.hasNext(); ) {
            JSONObject vacation = vacations.getJSONObject(ids.next());
            if (comment.equals(vacation.optString("comments"))) {
                return vacation;
            }
        }
        throw new AssertionError("not applied: " + comment);
    }

    private static boolean acknowledged(String vacationId) {
        JSONArray notifications = server.notifications();
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            // The first notification with both this vacation id and the Vacation Request type
            // decides; optBoolean gives false when acknowledgement is missing.
            if (vacationId.equals(notification.optString("id")) && "Vacation Request".equals(notification.optString("notificationType"))) {
                return notification.optBoolean("acknowledgement");
            }
        }
        return false;
    }

    private static long applications() {
        // Counts logged requests whose path equals /api/v1/applyVacation exactly.
        return server.requests().stream().filter(r -> "/api/v1/applyVacation".equals(r.optString("path"))).count();
    }

    private static String text(View view) {
        // Gives null for an absent view, so callers can poll before the view exists.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
