/*
 * Tests AppActivity's start-up and the LuaBridgeHelper calls that Lua makes, on the host that
 * GameHost prepares before each test. Each test launches the activity, drives it through static
 * bridge calls, and reads the results back from three places: the requests recorded in
 * SdkServer.received, Robolectric's shadow of the application, and Log lines under the tags
 * LuaBridge and ThinkingAnalytics. AppActivity.code and the default Locale are static and shared
 * by every test in the JVM, so tests that change them put them back in a finally block.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrora.android.sdk.net.ServerUrls;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

public class AppActivityTest extends GameHost {

    @Test
    public void startInitialisesTheSdkFromTheManifestsServer() {
        launch();
        // The first entry of ServerUrls.urls must be the manifest's server URL; GameHost starts
        // SdkServer on the port read from that same meta-data entry.
        assertEquals("http://localhost:18461", ServerUrls.urls[0]);
        assertTrue(SdkServer.received.stream().anyMatch(f -> f.get("path").equals("/init") && f.get("productCode").equals(AppActivity.code)));
        // A bound connection shows the activity bound QuickGameSdkService, whose binder GameHost
        // registered for bindService.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void failedInitIsTriedAgain() {
        String code = AppActivity.code;
        // An empty product code makes init fail, so the activity keeps retrying; at least two
        // /init requests carrying the empty code must arrive before the test checks that billing
        // has not started.
        AppActivity.code = "";
        try {
            controller = Robolectric.buildActivity(AppActivity.class).setup();
            waitFor(() -> SdkServer.received.stream().filter(f -> "".equals(f.get("productCode"))).count() >= 2);
            assertFalse(billingStarted());
            // Putting the code back lets the next retry succeed, so billing starts without
            // relaunching the activity.
            AppActivity.code = code;
            waitFor(this::billingStarted);
        } finally {
            AppActivity.code = code;
        }
    }

    @Test
    public void resultsGoToTheLuaFunctionRegisteredLast() {
        launch();
        // Registering handle 22 replaces LOGOUT (12) from startHost; the assertions expect only 22
        // to receive the logout's empty-string result, and nothing to reach the login or pay
        // handles.
        LuaBridgeHelper.registerLogoutCallBack(22);
        LuaBridgeHelper.callLogout();
        waitFor(() -> !lua(22).isEmpty());
        assertEquals(List.of(""), lua(22));
        assertTrue(lua(LOGOUT).isEmpty());
        assertTrue(lua(LOGIN).isEmpty() && lua(PAY).isEmpty());
    }

    @Test
    public void callObbGivesTheMainExpansionFileOnlyWhenItIsThere() throws Exception {
        AppActivity activity = launch();
        assertEquals("", LuaBridgeHelper.callObb());
        // With no external dir, and then with one added but no file in it yet, callObb must return
        // the empty string.
        ShadowEnvironment.addExternalDir("sdcard");
        assertEquals("", LuaBridgeHelper.callObb());
        File obb = new File(activity.getObbDir(), "main.1.org.cocos2dx.lua.obb");
        // The non-short-circuit | makes createNewFile run even when mkdirs returns false because
        // the folder already exists; the assertion only needs one of the two calls to report a
        // change.
        assertTrue(obb.getParentFile().mkdirs() | obb.createNewFile());
        assertEquals(obb.getAbsolutePath(), LuaBridgeHelper.callObb());
    }

    @Test
    public void thinkingDataRecordsWhatLuaSends() throws Exception {
        launch();
        LuaBridgeHelper.tdIdentify("visitor-1");
        LuaBridgeHelper.tdLogin("account-7");
        LuaBridgeHelper.tdTrackTimeEvent("battle");
        // Under Robolectric, idling the main looper for 3 s advances SystemClock.elapsedRealtime,
        // so the timed battle event reports #duration 3.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Properties that are not valid JSON must not drop the event: the assertions expect it
        // logged with only #duration in its properties.
        LuaBridgeHelper.tdTrackEvent("battle", "{not json");
        LuaBridgeHelper.userAdd("gold", -3);
        // After logout, the user_set event that follows carries no #account_id.
        LuaBridgeHelper.tdLogout();
        LuaBridgeHelper.userSet("level", "5");
        // Once tracking is off, the hidden event and userSetOnce are not logged, which leaves
        // three events in order: battle, user_add and user_set.
        LuaBridgeHelper.enableTracking(0);
        LuaBridgeHelper.tdTrackEvent("hidden", "{\"a\":1}");
        LuaBridgeHelper.userSetOnce("first", "x");

        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalytics")) {
            events.add(new JSONObject(item.msg));
        }
        assertEquals(3, events.size());
        JSONObject battle = events.get(0);
        assertEquals("battle", battle.getString("#event_name"));
        assertEquals("visitor-1", battle.getString("#distinct_id"));
        assertEquals("account-7", battle.getString("#account_id"));
        assertEquals(1, battle.getJSONObject("properties").length());
        assertEquals(3.0, battle.getJSONObject("properties").getDouble("#duration"), 0.001);
        assertEquals(-3, events.get(1).getJSONObject("properties").get("gold"));
        assertEquals("user_set", events.get(2).getString("#type"));
        assertEquals("5", events.get(2).getJSONObject("properties").get("level"));
        assertFalse(events.get(2).has("#account_id"));
    }

    @Test
    public void getLocaleGivesTheLanguageAlone() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            // Only the language is expected, not a tag such as zh_CN or zh-CN.
            assertEquals("zh", LuaBridgeHelper.getLocale());
        } finally {
            Locale.setDefault(before);
        }
    }
}
