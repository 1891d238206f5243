/*
 * Robolectric tests of the home hub's navigation. Each test signs a user in through the base
 * class, builds MainActivity, and then drives it through its options menu and its select_list
 * rows. The helpers read results back from the views, not from the activity: rows() collects the
 * list's texts, shown() gives the fragment in the R.id.fragment container, and the tests also read
 * the screen title. After every action the main looper is idled, so queued work has run before
 * anything is asserted.
 */
package com.jalbevo.lss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.fragment.AboutUsFragment;
import com.jalbevo.lss.fragment.ContactUsFragment;
import com.jalbevo.lss.fragment.feature.DeletePointsFragment;
import com.jalbevo.lss.service.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class HomeTest extends AppTest {

    /** Signs in and opens the hub, letting it bind UpdateService as the device would. */
    private static MainActivity home(String userName, String password) {
        // Sign-in and binding both happen before the activity is built, so they are in place when
        // its setup runs.
        signIn(userName, password);
        bindUpdateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume; idling afterwards runs whatever those steps
        // posted to the main thread before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Picks the menu entry whose title starts with the given name. */
    private static void menu(MainActivity main, String entry) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so its items match
        // what the real menu would hold.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // This is a prefix match, so a title with extra text after the name still matches.
            // Every matching item is selected, in menu order, and a prefix with no match selects
            // nothing, so only the later assertions fail.
            if (item.getTitle().toString().startsWith(entry)) {
                main.onOptionsItemSelected(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the texts of the select_list children in order. Each child must be a TextView or the
     * cast throws, and the list must exist on the current screen or findViewById gives null.
     */
    private static List<String> rows(MainActivity main) {
        ViewGroup list = main.findViewById(R.id.select_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static Fragment shown(MainActivity main) {
        // Gives the fragment currently in the R.id.fragment container, or null when none has been
        // added.
        return main.getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void homeListsTheRolesFeatures() {
        // Each role gets its own activity, built after its own sign-in. The two lists share only
        // Occurrence Book, which is second for the officer and first for the executive.
        assertEquals(Arrays.asList("Clocking", "Occurrence Book", "Daily Checklist", "Fire Drill", "Incident Report",
                "Lost and Found", "Officer Feedback", "Vacation"), rows(home("officer", "officer123")));
        MainActivity main = home("executive", "exec123");
        assertEquals("LSS", main.getTitle().toString());
        assertEquals(Arrays.asList("Occurrence Book", "Client Satisfaction", "Job Appraisal", "On the Job Training",
                "Operation Visit Report", "Performance Eval", "Refresher Training", "Shift Supervisor Checklist"), rows(main));
    }

    @Test
    public void settingsListTheExecutivesClockingPointToolsAndOpenOne() {
        MainActivity main = home("executive", "exec123");
        menu(main, "Settings");
        assertEquals("Settings", main.getTitle().toString());
        // Child 1 below is therefore Delete Clocking Points; clicking it opens that tool's
        // fragment and retitles the screen.
        assertEquals(Arrays.asList("Upload Clocking Points", "Delete Clocking Points"), rows(main));

        ((ViewGroup) main.findViewById(R.id.select_list)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof DeletePointsFragment);
        assertEquals("Delete Clocking Points", main.getTitle().toString());

        // What Back does; Robolectric's shadow of onBackPressed only finishes the activity
        main.getFragmentManager().popBackStackImmediate();
        // Idling lets the popped Settings screen restore its title and rebuild its two rows before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", main.getTitle().toString());
        assertEquals(2, rows(main).size());
    }

    @Test
    public void aboutUsAndContactUsOpenFromTheMenu() {
        MainActivity main = home("officer", "officer123");
        menu(main, "About Us");
        assertTrue(shown(main) instanceof AboutUsFragment);
        assertEquals("About Us", main.getTitle().toString());
        // isShown also needs every ancestor to be visible, so this checks that the fragment is on
        // screen and not only added.
        assertTrue(shown(main).getView().isShown());

        // Contact Us is opened straight from About Us, without going back first, so its fragment
        // must replace About Us in the container.
        menu(main, "Contact Us");
        assertTrue(shown(main) instanceof ContactUsFragment);
        assertEquals("Contact Us", main.getTitle().toString());
        assertTrue(shown(main).getView().isShown());
    }
}
