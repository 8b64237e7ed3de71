/*
 * Prepares the host before each test and tears it down after, through JUnit's @Before and @After
 * under Robolectric. Subclasses call launch() to build AppActivity and wait until billing has
 * started. They then use waitFor to run the main looper until a condition holds, and read results
 * back from Log lines: lua() picks LuaBridge lines by handle prefix, and analytics() returns the
 * AnalyticsTracker lines. stopHost clears BillingClient's static lists and flag and the SDK's user
 * data, because those outlive a single test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import sdkserver.SdkServer;

/**
 * The host's part, for the tests and the start example: the server stand-in on the manifest's
 * port, the real payment service bound as a device binds it, Lua's registered functions and the
 * launched AppActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * Handles under which Lua's login, logout and pay functions are registered; lua() finds each
     * function's results by these numbers at the start of a LuaBridge log line.
     */
    static final int LOGIN = 11;
    static final int LOGOUT = 12;
    static final int PAY = 13;
    Application app;
    ActivityController<AppActivity> controller;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port comes from the manifest's SERVER_URL meta-data, so the game's requests reach
        // SdkServer without any change to the app's configuration.
        SdkServer.start(Uri.parse(app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.torrora.android.sdk.SERVER_URL")).getPort());
        Intent intent = new Intent(app, QuickGameSdkService.class);
        // Registering the binder of a set-up QuickGameSdkService means the activity's bindService
        // gets that real service connected, as on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QuickGameSdkService.class),
                Robolectric.setupService(QuickGameSdkService.class).onBind(intent));
        // These are registered before any launch, so results produced during start-up already have
        // a function to go to.
        LuaBridgeHelper.registerLoginCallBack(LOGIN);
        LuaBridgeHelper.registerLogoutCallBack(LOGOUT);
        LuaBridgeHelper.registerPayCallBack(PAY);
    }

    @After
    public void stopHost() {
        // Destroys the controller only if a test left it alive; several tests destroy it
        // themselves, and destroying twice would fail.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // BillingClient's lists and flag are static, so a purchase or a pending paid flow left by
        // one test would otherwise be seen by the next.
        BillingClient.inAppPurchases.clear();
        BillingClient.subscriptions.clear();
        BillingClient.payNextFlow = false;
        // Clearing the user data makes the next test start with no logged-in user, which
        // payBeforeLoginFails depends on.
        ServiceManager.getInstance().getUserManager().setUserData(null);
    }

    /** Launches the game and waits until the SDK's init has started billing. */
    AppActivity launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        // billingStarted() turns true once a receiver for VERIFY_GOOGLE_PLAY_ON_NOT_PAYING is
        // registered, which is taken as the sign that init has reached billing.
        waitFor(this::billingStarted);
        // Running what is already queued delivers results posted during start-up before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    boolean billingStarted() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING"));
    }

    /** Runs the main looper's tasks one at a time until done, for 10 s at most. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The condition is checked before each task, so the loop stops as soon as it holds and
        // leaves later tasks queued. When the looper is idle, work can still arrive from
        // background threads, so the loop sleeps 10 ms and checks again instead of failing.
        while (!done.getAsBoolean()) {
            // The deadline is measured on the wall clock, not the looper's clock, so idling the
            // looper's time forward does not use it up.
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits, without running the main looper, until the purchase polling has stopped: a cancelled
     * timer's thread ends after its last tick.
     */
    static void waitForPollingToEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Relies on java.util.Timer's default thread names (Timer-0, Timer-1, ...). Any other
        // Timer thread in the JVM also holds this loop until the deadline.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-"))) {
            assertTrue("polling still runs", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** What the Lua function with this handle received, in order. */
    static List<String> lua(int handle) {
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LuaBridge")) {
            if (item.msg.startsWith(handle + " ")) {
                values.add(item.msg.substring((handle + " ").length()));
            }
        }
        return values;
    }

    /** Waits for the count-th result of the Lua function with this handle. */
    static JSONObject luaResult(int handle, int count) throws Exception {
        waitFor(() -> lua(handle).size() >= count);
        // count is 1-based, so count 2 returns the second result. The value must parse as JSON, so
        // this cannot be used for a handle whose result is a plain string, such as logout's empty
        // string.
        return new JSONObject(lua(handle).get(count - 1));
    }

    /**
     * Returns the raw lines without parsing them; PaymentTest searches them for text such as
     * orderId=... productId=....
     */
    static List<String> analytics() {
        List<String> values = new ArrayList<>();
        ShadowLog.getLogsForTag("AnalyticsTracker").forEach(item -> values.add(item.msg));
        return values;
    }
}
