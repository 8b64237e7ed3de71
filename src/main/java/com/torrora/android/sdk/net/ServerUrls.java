/*
 * Sends every SDK request. form builds an ordered field map, and post runs request on a new
 * thread, bringing the parsed JSON or a failure text back to the main thread through a Handler.
 * Every request goes to urls[0] followed by a path.
 */
package com.torrora.android.sdk.net;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK server's addresses, and its requests: form fields posted, a JSON reply.
 */
public class ServerUrls {
    /** The server's base URL first; init reads it from the manifest's meta-data. */
    public static String[] urls = new String[]{""};

    public interface Reply {
        void onReply(JSONObject reply) throws Exception;

        void onFailed(String error);
    }

    /** Pairs of field names and values, in order. */
    public static Map<String, String> form(String... fields) {
        Map<String, String> form = new LinkedHashMap<>();
        // Names sit at even indexes and values at odd ones, so fields must come in pairs; an odd
        // count throws ArrayIndexOutOfBoundsException. A null value becomes "", so form("a", "x
        // y", "b", null) gives {a=x y, b=}.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        return form;
    }

    /**
     * Posts the form to the server's path off the main thread. The parsed reply, or the failure's
     * text, comes back on the main thread; an exception of onReply goes to onFailed.
     */
    public static void post(final String path, final Map<String, String> form, final Reply reply) {
        // Made per call on the main looper, so callbacks run on the main thread whichever thread
        // calls post.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each request gets its own thread, so replies to several posts can arrive in any order.
        new Thread(() -> {
            try {
                // A body that is not a JSON object throws here and is reported like a network
                // failure.
                final JSONObject json = new JSONObject(request(path, form));
                main.post(() -> {
                    try {
                        reply.onReply(json);
                    } catch (Exception e) {
                        reply.onFailed(e.toString());
                    }
                });
            } catch (Exception e) {
                main.post(() -> reply.onFailed(e.toString()));
            }
        }).start();
    }

    private static String request(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Each name and value is URL-encoded in UTF-8 and the pairs are joined with '&', so
            // {a=x y, b=} becomes "a=x+y&b=".
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8.name())).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8.name()));
        }
        // Only urls[0] is used, with the path appended as is, so the path's leading '/' must be
        // the only separator unless the base ends with one.
        HttpURLConnection connection = (HttpURLConnection) new URL(urls[0] + path).openConnection();
        // Connecting and reading may each take up to 10 seconds before the request fails.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Writing a body makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status (400 or above) makes getInputStream throw, so the caller gets
        // onFailed rather than the error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
