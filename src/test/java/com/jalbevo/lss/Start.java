package com.jalbevo.lss;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its host does: the server stand-in on a free loopback port (AppTest), then the
 * launcher, LoginActivity, whose visible screen is printed. A start, not a test: run it with
 * mvn -B test -Dtest=Start (the name keeps it out of the plain test run).
 */
public class Start extends AppTest {

    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the work posted to the main looper, so the printed screen is the settled one.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the views depth first and prints each TextView's text and hint.
     */
    private static void print(View view) {
        // GONE and INVISIBLE views are skipped along with all their children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A missing hint prints as nothing rather than as "null".
            System.out.println("[" + text.getText() + "] " + (text.getHint() == null ? "" : text.getHint()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
