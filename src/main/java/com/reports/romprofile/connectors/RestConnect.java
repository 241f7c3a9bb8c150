/*
 * Each endpoint method only builds a path, URL-encoding the values it is given, and passes it to
 * istekGonder. istekGonder reads the stored cookie string on the calling thread, runs the request
 * on a shared cached thread pool and turns the outcome into exactly one OnSuccess or OnFailure
 * call on the main thread. A 2xx body must be a JSON object; any other status is a failure, and
 * its body is parsed when it is JSON. POST requests also send the csrftoken cookie as X-CSRFToken,
 * with an empty body.
 */
package com.reports.romprofile.connectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the service's web API with the session cookie the web login stored (prefAllToken). The
 * request runs on a background thread; the handler is called on the main thread.
 */
public class RestConnect {

    /**
     * This is read once when the class loads. The system property can point to another host, and
     * WebViewActivity loads pages and reads cookies from the same value.
     */
    public static String baseUrl = System.getProperty("romprofile.service", "https://www.instagram.com");

    /**
     * A cached pool creates threads as needed and reuses idle ones, so many calls at once run in
     * parallel rather than queueing.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Context mContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResponseHandler {
        void OnSuccess(JSONObject jsonObject);

        void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject);
    }

    private RestConnect(Context context) {
        // Holding the application context means a request that outlives an activity does not keep
        // that activity alive.
        mContext = context.getApplicationContext();
    }

    public static RestConnect getInstance(Context context) {
        return new RestConnect(context);
    }

    public void inStories(ResponseHandler handler) {
        istekGonder("GET", "/api/v1/feed/reels_tray/", handler);
    }

    public void initializeUserInfo(String userId, ResponseHandler handler) {
        istekGonder("GET", "/api/v1/users/" + kodla(userId) + "/info/", handler);
    }

    public void initializeLogout(ResponseHandler handler) {
        istekGonder("POST", "/accounts/logout/ajax/", handler);
    }

    public void initializeFollowers(String userId, String endCursor, ResponseHandler handler) {
        // Both the id and the cursor are encoded, so a '&', '/' or '?' inside them cannot change
        // the path or the query.
        istekGonder("GET", "/api/v1/friendships/" + kodla(userId) + "/followers/?max_id=" + kodla(endCursor), handler);
    }

    public void initializeFollowings(String userId, String endCursor, ResponseHandler handler) {
        istekGonder("GET", "/api/v1/friendships/" + kodla(userId) + "/following/?max_id=" + kodla(endCursor), handler);
    }

    public void inStoriesById(String reelId, ResponseHandler handler) {
        istekGonder("GET", "/api/v1/feed/reels_media/?reel_ids=" + kodla(reelId), handler);
    }

    // type is "follow" or "unfollow".
    public void inCreate(String type, String userId, ResponseHandler handler) {
        // type is not encoded, so it must already be a plain path segment.
        istekGonder("POST", "/web/friendships/" + kodla(userId) + "/" + type + "/", handler);
    }

    public void inPicA1(String username, ResponseHandler handler) {
        istekGonder("GET", "/" + kodla(username) + "/?__a=1", handler);
    }

    /**
     * The value of one cookie in a "name=value; name2=value2" string, or "" when it is absent.
     */
    public static String cerezDegeri(String cookies, String name) {
        if (cookies == null) return "";
        // For example, "csrftoken=abc; sessionid=x=y" with the name "sessionid" gives "x=y",
        // because the split keeps everything after the first "=". Parts without "=" are skipped,
        // and the first match wins.
        for (String part : cookies.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return "";
    }

    private static String kodla(String value) {
        try {
            // String.valueOf turns a null argument into the text "null" instead of throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported on Java platforms, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private void istekGonder(String method, String path, ResponseHandler handler) {
        // The cookies are read before the task is queued, so a request uses the cookies stored at
        // call time even if they change before it runs.
        String cookies = PreferencesValues.getInstance(mContext).stringCek(StringValues.prefAllToken);
        String url = baseUrl + path;
        executor.execute(() -> {
            int statusCode = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Cookie", cookies);
                if (method.equals("POST")) {
                    connection.setRequestProperty("X-CSRFToken", cerezDegeri(cookies, "csrftoken"));
                    connection.setDoOutput(true);
                    // Opening and closing the output stream sends the request with an empty body.
                    connection.getOutputStream().close();
                }
                statusCode = connection.getResponseCode();
                // For status 400 and above the body is on the error stream. getErrorStream can
                // return null, which oku turns into "".
                String body = oku(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // statusCode is reassigned, so lambdas cannot capture it; this copy is effectively
                // final.
                int code = statusCode;
                if (code >= 200 && code < 300) {
                    // A 2xx body that is not a JSON object, such as the empty body of a 204,
                    // throws here and ends as OnFailure with that status.
                    JSONObject jsonObject = new JSONObject(body);
                    mainHandler.post(() -> handler.OnSuccess(jsonObject));
                } else {
                    // An error body that is not JSON gives null, so the handler still receives the
                    // status code.
                    JSONObject jsonObject = jsonYadaNull(body);
                    IOException error = new IOException("HTTP " + code);
                    mainHandler.post(() -> handler.OnFailure(code, error, jsonObject));
                }
            } catch (IOException | JSONException e) {
                // statusCode is still 0 when the failure came before any response, for example
                // when no connection could be made; otherwise it holds the received code.
                int code = statusCode;
                mainHandler.post(() -> handler.OnFailure(code, e, null));
            }
        });
    }

    private static JSONObject jsonYadaNull(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String oku(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) out.write(buffer, 0, read);
        stream.close();
        // The whole buffer is decoded as UTF-8 at once, so a multi-byte character split across two
        // reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
