package com.jalbevo.lss;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.server.ServerStandIn;
import com.jalbevo.lss.service.UpdateService;
import com.jalbevo.lss.service.UserService;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in once, on a free loopback port, and points the app's settings at it
 * before the app's classes load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final ServerStandIn server = start();

    private static ServerStandIn start() {
        try {
            // Port 0 lets the system pick a free port; getPort then reports which one it chose.
            ServerStandIn stub = new ServerStandIn(0);
            stub.start();
            String host = "127.0.0.1:" + stub.getPort();
            // The properties must be set before anything reads them, which is why this runs while
            // the class is being initialised.
            System.setProperty("lss.server", "http://" + host + "/api/");
            System.setProperty("lss.web", "http://" + host + "/");
            System.setProperty("lss.probe", host);
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, while the app's background work runs. */
    protected static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 25 ms sleep give about 10 seconds, plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            // Runs work posted to the main thread, such as Handler posts from worker threads,
            // which Robolectric otherwise holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on until the limit.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Lets MainActivity bind UpdateService as a device would; Robolectric otherwise hands it a null binder. */
    protected static UpdateService bindUpdateService() {
        // The service's real binder is registered, so bindService in the activity gets it.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), UpdateService.class), service.onBind(null));
        return service;
    }

    /** Installs a scanner app; without one IntentIntegrator offers to download it instead of scanning. */
    protected static void installScanner() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        // The intent must match the SCAN action with the default category for the scanner to be
        // found.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** Signs in through the app's own sign-in call, as the sign-in screen does. */
    protected static void signIn(String userName, String password) {
        SiteDataSource sites = new SiteDataSource(context());
        sites.open();
        // The site row is stored first, so SessionUtils.getSite can map "Harbour Tower" to site1.
        sites.saveSite("site1", "Harbour Tower");
        sites.close();
        if (!UserService.loginToServer(context(), userName, password, "Harbour Tower", "site1")) {
            fail("sign-in refused");
        }
    }
}
