/*
 * Drives the SDK through LuaBridgeHelper against a test SDK server. It checks what Lua receives,
 * what the user manager holds, what the server recorded and what the analytics plugin logged. The
 * login, logout and role tests call launch first; the tutorial and event tests only check
 * analytics and do not.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.net.ServerUrls;
import com.torrora.android.sdk.service.ServiceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import sdkserver.SdkServer;

public class AccountTest extends GameHost {

    @Test
    public void loginGivesLuaTheServersUidAndToken() throws Exception {
        launch();
        LuaBridgeHelper.callLogin();
        JSONObject first = luaResult(LOGIN, 1);
        QGUserData user = ServiceManager.getInstance().getUserManager().getUserData();
        // State code 1 reaches Lua as the string "1", together with the uid and token that the
        // user manager now holds.
        assertEquals("1", first.getString("result"));
        assertEquals(user.getUid(), first.getString("uid"));
        assertEquals(user.getToken(), first.getString("token"));

        LuaBridgeHelper.callLogin();
        JSONObject second = luaResult(LOGIN, 2);
        // The device id is the same, so the same uid is expected, but each login must bring a new
        // token.
        assertEquals(first.getString("uid"), second.getString("uid"));
        assertNotEquals(first.getString("token"), second.getString("token"));

        // Nothing is expected to answer on port 1, so the request fails and Lua gets only result
        // "-1".
        ServerUrls.urls = new String[]{"http://localhost:1"};
        LuaBridgeHelper.callLogin();
        assertEquals("{\"result\":\"-1\"}", luaResult(LOGIN, 3).toString());
    }

    @Test
    public void logoutClearsThePlayer() throws Exception {
        launch();
        LuaBridgeHelper.callLogin();
        luaResult(LOGIN, 1);
        LuaBridgeHelper.callLogout();
        // Logout makes no request, but its result reaches Lua asynchronously, so the test waits;
        // it expects one empty string.
        waitFor(() -> !lua(LOGOUT).isEmpty());
        assertEquals(List.of(""), lua(LOGOUT));
        assertNull(ServiceManager.getInstance().getUserManager().getUserData());
    }

    @Test
    public void submitRoleSendsTheRoleAndTheCreateFlagOnlyForFlagOne() throws Exception {
        launch();
        LuaBridgeHelper.callLogin();
        String token = luaResult(LOGIN, 1).getString("token");
        LuaBridgeHelper.submitRole("createRole", 1001, 1);
        LuaBridgeHelper.submitRole("levelUp", 1002, 2);
        // Each submitRole is expected to send two /role requests, one with "type" and one with
        // "createRole", so two calls make four; the wait is needed because each post runs on its
        // own thread.
        waitFor(() -> roles(token).size() == 4);
        // toMap throws on a duplicate role id, so this also fails if a role sends its create flag
        // twice.
        Map<String, String> createFlags = roles(token).stream().filter(f -> f.containsKey("createRole"))
                .collect(Collectors.toMap(f -> f.get("roleId"), f -> f.get("createRole")));
        // Flag 1 must give createRole "true", and any other flag "false".
        assertEquals(Map.of("1001", "true", "1002", "false"), createFlags);
        Map<String, String> types = roles(token).stream().filter(f -> f.containsKey("type"))
                .collect(Collectors.toMap(f -> f.get("roleId"), f -> f.get("type")));
        assertEquals(Map.of("1001", "createRole", "1002", "levelUp"), types);
    }

    private static List<Map<String, String>> roles(String token) {
        // Filtering by this login's token keeps requests from other logins out of the count.
        return SdkServer.received.stream().filter(f -> f.get("path").equals("/role") && token.equals(f.get("token")))
                .collect(Collectors.toList());
    }

    @Test
    public void completeTutorialIsTrueOnlyForFlagOne() {
        LuaBridgeHelper.completeTutorial(1);
        LuaBridgeHelper.completeTutorial(2);
        // Flag 1 logs success=true and flag 2 success=false, matching the map that
        // completeTutorial builds.
        assertEquals(List.of("event complete_tutorial {success=true}", "event complete_tutorial {success=false}"), analytics());
    }

    @Test
    public void trackEventReachesTheAnalyticsPlugin() {
        LuaBridgeHelper.trackEvent("level_up");
        // trackEvent with only a name is expected to log null values.
        assertTrue(analytics().contains("event level_up null"));
    }
}
