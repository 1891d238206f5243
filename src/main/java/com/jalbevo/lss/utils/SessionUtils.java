package com.jalbevo.lss.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalbevo.lss.LoginActivity;
import com.jalbevo.lss.db.ClockingDetails;
import com.jalbevo.lss.db.LoginDetails;
import com.jalbevo.lss.db.Site;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.User;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.service.FirebaseTokenUtil;

import java.util.List;

/**
 * The signed-in user's session over the db classes. Each call opens and closes its data source.
 */
public class SessionUtils {

    /**
     * @return the signed-in user, or null when nobody is signed in
     */
    public static User getUser(Context context) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        User user = loginDetails.getUser();
        loginDetails.close();
        return user;
    }

    public static String getSiteName(Context context) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        String siteName = loginDetails.getSite();
        loginDetails.close();
        return siteName;
    }

    /**
     * @return the id of the site that the user signed in at
     */
    public static String getSite(Context context) {
        // The stored sign-in holds the site's name; the id comes from the site table. A name
        // missing there gives whatever idFor returns for it.
        String siteName = getSiteName(context);
        SiteDataSource dataSource = new SiteDataSource(context);
        dataSource.open();
        String siteId = dataSource.idFor(siteName);
        dataSource.close();
        return siteId;
    }

    public static List<Site> getSites(Context context) {
        SiteDataSource dataSource = new SiteDataSource(context);
        dataSource.open();
        List<Site> sites = dataSource.getAllSites();
        dataSource.close();
        return sites;
    }

    /**
     * @return the signed-in user's work state, "" when there is none
     */
    public static String getState(Context context) {
        // Nobody signed in and a user without a state both give "", so callers can compare without
        // a null check.
        User user = getUser(context);
        return user == null || user.getState() == null ? "" : user.getState();
    }

    /**
     * Call only while signed in: with no stored user, setState throws a NullPointerException. The
     * same rule holds for updateUserToken and updateUserFirebaseId.
     */
    public static void updateState(Context context, String state) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        User user = loginDetails.getUser();
        user.setState(state);
        loginDetails.updateState(user);
        loginDetails.close();
    }

    /**
     * Replaces the stored sign-in with this user at this site.
     */
    public static void saveDetails(Context context, User user, String siteName) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        // Emptied first, so that exactly one sign-in is stored after this.
        loginDetails.empty();
        loginDetails.saveDetails(user, siteName);
        loginDetails.close();
    }

    public static void updateUserToken(Context context, String token) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        User user = loginDetails.getUser();
        user.setToken(token);
        loginDetails.updateUserToken(user);
        loginDetails.close();
    }

    public static void updateUserFirebaseId(Context context, String firebaseId) {
        LoginDetails loginDetails = new LoginDetails(context);
        loginDetails.open();
        User user = loginDetails.getUser();
        user.setFirebaseId(firebaseId);
        loginDetails.updateFirebaseId(user);
        loginDetails.close();
    }

    /**
     * @return the display name of the stored user with this id, "" when unknown
     */
    public static String getUserName(Context context, String userId) {
        UserDataSource dataSource = new UserDataSource(context);
        dataSource.open();
        User user = dataSource.searchById(userId);
        dataSource.close();
        return user == null ? "" : user.getDisplayName();
    }

    /**
     * @return {image, scanned, dateTime} of the clocking point, image "" when none; null when the
     * point has no stored progress
     */
    public static String[] getClockingDetails(Context context, String pointId) {
        ClockingDetails clockingDetails = new ClockingDetails(context);
        clockingDetails.open();
        String[] values = clockingDetails.valuesFor(pointId);
        clockingDetails.close();
        // A point with progress but no image gets "" in place of null, so callers can show or
        // compare it directly.
        if (values != null && values[0] == null) {
            values[0] = "";
        }
        return values;
    }

    public static void updateClockingDetails(Context context, String pointId, boolean scanned, String image, String dateTime) {
        ClockingDetails clockingDetails = new ClockingDetails(context);
        clockingDetails.open();
        // scanned is stored as the text "true" or "false".
        clockingDetails.insertOrReplace(pointId, String.valueOf(scanned), image, dateTime);
        clockingDetails.close();
    }

    public static void clearClockingDetails(Context context) {
        ClockingDetails clockingDetails = new ClockingDetails(context);
        clockingDetails.open();
        clockingDetails.empty();
        clockingDetails.close();
    }

    /**
     * Off the main thread: unregisters the push token while the user is still stored, empties the
     * stored sign-in, then opens the sign-in screen as a new task.
     */
    public static void logoutUser(Context context) {
        new Thread(() -> {
            new FirebaseTokenUtil().removeFirebaseRegKeyFromServer(context);

            LoginDetails loginDetails = new LoginDetails(context);
            loginDetails.open();
            loginDetails.empty();
            loginDetails.close();

            Intent login = new Intent(context, LoginActivity.class);
            // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK drops the old
            // screens, so Back cannot return into the signed-out session.
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This runs on the worker thread, so the start is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> context.startActivity(login));
        }).start();
    }
}
