/*
 * Keeps the local user and site tables and the notification counts in step with the server, using
 * two timer tasks that onStartCommand schedules. The daily task fetches users and then sites, and
 * it replaces each local table with the server's list. The fifteen-minute task fetches
 * notifications and publishes five per-category counts through the shared Observable. Both tasks
 * run on one daemon Timer per service instance and do nothing while no session user is stored.
 * Both stop when onDestroy cancels that timer. Bound clients get this instance from the binder's
 * getService and subscribe through observable().
 */
package com.jalbevo.lss.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jalbevo.lss.db.Site;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.User;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.fragment.notification.ELearningsFragment;
import com.jalbevo.lss.fragment.notification.ManagementsFragment;
import com.jalbevo.lss.fragment.notification.ReportsFragment;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    /**
     * Caps the retry count passed to updateUsers and updateSites. A run starts at count 0, so a
     * failing parse is tried at most four times (counts 0, 1, 2 and 3), because the next call
     * happens only while count is below 3.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Daemon timer shared by both tasks. Its thread does not keep the process alive, and one
     * cancel ends both tasks.
     */
    private final Timer timer;

    /**
     * Publishes notification counts. The NotificationObservable subclass marks itself changed
     * before each publish.
     */
    private Observable observable;

    {
        // Created in the instance initializer, so both objects exist before any lifecycle callback
        // and observable() is non-null even before onStartCommand.
        timer = new Timer(true);
        observable = new NotificationObservable();
    }

    /**
     * Replaces the local user table with the users in the response's data array, and only when the
     * request status is "success". A retry reuses the same result map, so it repeats the same
     * delete-and-save steps and does not fetch again. Each attempt opens its own data source, and
     * the outer one is closed only after the nested retry returns.
     */
    private void updateUsers(final Context context, final Map<String, String> result, final int count) {
        final String status = result.get("status");
        if ("success".equals(status)) {
            final String responseMessage = result.get("result");
            final JSONObject json = JsonUtils.parseJson(responseMessage);
            final UserDataSource dataSource = new UserDataSource(context);
            dataSource.open();
            try {
                final JSONArray allUsers = json.getJSONArray("data");
                // Every stored user is deleted before any new row is saved. When the loop
                // completes, the table holds the server's list.
                dataSource.deleteUsers();
                for (int i = 0; i < allUsers.length(); i++) {
                    final JSONObject userMap = allUsers.getJSONObject(i);
                    final User user = this.user(userMap);
                    dataSource.saveUser(user);
                }
            } catch (Exception e) {
                LoggerUtils.log(TAG, "Try: "+ count, e);
                if (count < MAX_RETRIES) {
                    updateUsers(context, result, count+1);
                }
            }
            dataSource.close();
        }
    }

    /**
     * Follows the same status check, delete-then-save order and retry scheme as updateUsers,
     * applied to the site table and the site mapper.
     */
    private void updateSites(final Context context, final Map<String, String> result, final int count) {
        final String status = result.get("status");
        if ("success".equals(status)) {
            final String responseMessage = result.get("result");
            final JSONObject json = JsonUtils.parseJson(responseMessage);
            final SiteDataSource dataSource = new SiteDataSource(context);
            dataSource.open();
            try {
                final JSONArray allSites = json.getJSONArray("data");
                dataSource.deleteSites();
                for (int i = 0; i < allSites.length(); i++) {
                    final JSONObject siteMap = allSites.getJSONObject(i);
                    final Site site = this.site(siteMap);
                    dataSource.saveSite(site);
                }
            } catch (Exception e) {
                LoggerUtils.log(TAG, "Try: "+ count, e);
                if (count < MAX_RETRIES) {
                    updateSites(context, result, count+1);
                }
            }
            dataSource.close();
        }
    }

    /**
     * Counts the records in data.notifications by notificationType and publishes the totals.
     * Nothing is published when the status is not "success" or when a record cannot be read.
     */
    private void updateNotificationCount(final Map<String, String> result) {
        final String status = result.get("status");
        if ("success".equals(status)) {
            final String responseMessage = result.get("result");
            final JSONObject json = JsonUtils.parseJson(responseMessage);
            try {
                final JSONObject data =  json.getJSONObject("data");
                final JSONArray array = data.getJSONArray("notifications");
                int reports = 0, elearnings = 0, training = 0, vacationRequests = 0, managements = 0;
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject notificationRecord = array.getJSONObject(i);
                    final String notificationType = notificationRecord.getString("notificationType");
                    // The checks run in this order and each record is counted at most once, so a
                    // type found in several sets goes to the first match. Types matching none of
                    // the checks are ignored.
                    if ( ELearningsFragment.ITEM_TYPES.contains(notificationType) ) {
                        elearnings++;
                    } else if ( Item.TRAINING.itemName().equals(notificationType) ) {
                        training++;
                    } else if ( Item.VACATION_REQUEST.itemName().equals(notificationType) ) {
                        vacationRequests++;
                    } else if ( ReportsFragment.ITEM_TYPES.contains(notificationType) ) {
                        reports++;
                    } else if ( ManagementsFragment.ITEM_TYPES.contains(notificationType) ) {
                        managements++;
                    }
                }
                // The index order is fixed: reports, elearnings, training, vacationRequests,
                // managements. For example, two report notifications and one training notification
                // publish {2, 0, 1, 0, 0}.
                observable.notifyObservers( new int[] { reports, elearnings, training, vacationRequests, managements } );
            } catch (Exception e) {
                LoggerUtils.log(TAG, e);
            }
        }
    }

    /**
     * Returns START_STICKY, so the system may recreate the service after killing it. Recreation
     * calls this method again and reschedules both tasks on the new instance's timer.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "service start");

        // Daily task: the first run comes after 1 ms, then it repeats every 86,400,000 ms (24 × 60
        // × 60 × 1000). Users are refreshed before sites, each from its own request.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Context context = getBaseContext();
                final User user = SessionUtils.getUser(context);
                // With no session user there are no credentials to send, so this run is skipped
                // and the task tries again at the next period.
                if (user == null) return;
                final Map<String, String> result = HttpUtils.getRequest(Constants.EndPoints.USERS_URL, user);
                updateUsers(context, result, 0);

                final Map<String, String> sites = HttpUtils.getRequest(Constants.EndPoints.SITES_URL, user);
                updateSites(context, sites, 0);
            }

        }, 1L, 24 * 60 * 60 * 1000L);

        // Notification task: the first run comes after one second, then it repeats every 900,000
        // ms (15 × 60 × 1000).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Context context = getBaseContext();
                final User user = SessionUtils.getUser(context);
                if (user == null) return;
                final Map<String, String> result = HttpUtils.getRequest(Constants.EndPoints.NOTIFICATION_URL, user);
                updateNotificationCount(result);
            }

        }, 1000L, 15 * 60 * 1000L);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the shared timer stops both scheduled tasks. A task that is already running
        // is allowed to finish.
        timer.cancel();

        Log.i(TAG, "service stopped");
    }

    /**
     * Maps one server site record. The shift start is read from element 0 of shiftDetails and the
     * shift end from element 1.
     */
    private Site site(final JSONObject jsonObject) {
        final Site site = new Site();
        site.setSiteId(JsonUtils.getValue(jsonObject, "_id"));
        site.setSiteName(JsonUtils.getValue(jsonObject, "siteName"));
        final String shiftStart = JsonUtils.getArrayValue(jsonObject, "shiftDetails", 0, "start");
        site.setShiftStart(shiftStart);
        final String shiftEnd = JsonUtils.getArrayValue(jsonObject, "shiftDetails", 1, "end");
        site.setShiftEnd(shiftEnd);

        return site;
    }

    /**
     * Copies only profile fields, with no password or token, unlike the login path in
     * UserService.saveUser.
     */
    private User user(final JSONObject jsonObject) {
        final User user = new User();
        user.setFirstName(JsonUtils.getValue(jsonObject, "firstName"));
        user.setLastName(JsonUtils.getValue(jsonObject, "lastName"));
        user.setUserName(JsonUtils.getValue(jsonObject, "userName"));
        user.setRole(JsonUtils.getValue(jsonObject, "role"));
        user.setUserId(JsonUtils.getValue(jsonObject, "_id"));
        return user;
    }

    /**
     * Observers registered here receive an int[5] of counts, called on the timer thread and not
     * the main thread.
     */
    public Observable observable() {
        return observable;
    }

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service instance.
        return new UpdateServiceBinder();
    }

    public final class UpdateServiceBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * java.util.Observable notifies observers only after setChanged. Calling it first means every
     * publish reaches the observers, and the base class clears the flag again afterwards.
     */
    private final class NotificationObservable extends Observable {
        @Override
        public void notifyObservers(@Nullable final Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }
}
