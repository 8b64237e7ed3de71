/*
 * Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.android), which is not served here:
 * only the members that the game calls. It keeps the distinct and account ids, times timeEvent()s
 * into the next track() of that name, drops everything while tracking is off, and logs each event
 * as JSON under the tag "ThinkingAnalytics" instead of sending it.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalytics";
    private final String appId;
    private final Map<String, Long> eventStarts = new HashMap<>();
    private String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private boolean tracking = true;

    private ThinkingAnalyticsSDK(String appId) {
        this.appId = appId;
    }

    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId) {
        // Creates a new instance, with a fresh random distinct id, on every call and ignores the
        // context; the ThinkingData SDK returns one shared instance per app id.
        return new ThinkingAnalyticsSDK(appId);
    }

    public void identify(String identity) {
        distinctId = identity;
    }

    public void login(String loginId) {
        accountId = loginId;
    }

    public void logout() {
        accountId = null;
    }

    public void enableTracking(boolean enabled) {
        tracking = enabled;
    }

    public void timeEvent(String eventName) {
        eventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    public void track(String eventName, JSONObject properties, Date time, TimeZone timeZone) {
        try {
            JSONObject props = new JSONObject(properties.toString());
            Long start = eventStarts.remove(eventName);
            if (start != null) {
                props.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(timeZone);
            record(new JSONObject().put("#type", "track").put("#event_name", eventName).put("#time", format.format(time)), props);
        } catch (JSONException e) {
            Log.e(TAG, "event " + eventName + " dropped: " + e);
        }
    }

    public void user_set(JSONObject properties) {
        user("user_set", properties);
    }

    public void user_setOnce(JSONObject properties) {
        user("user_setOnce", properties);
    }

    public void user_add(JSONObject properties) {
        user("user_add", properties);
    }

    private void user(String type, JSONObject properties) {
        try {
            record(new JSONObject().put("#type", type), properties);
        } catch (JSONException e) {
            Log.e(TAG, type + " dropped: " + e);
        }
    }

    private void record(JSONObject event, JSONObject properties) throws JSONException {
        if (!tracking) {
            return;
        }
        event.put("#app_id", appId).put("#distinct_id", distinctId).put("properties", properties);
        if (accountId != null) {
            event.put("#account_id", accountId);
        }
        Log.i(TAG, event.toString());
    }
}
