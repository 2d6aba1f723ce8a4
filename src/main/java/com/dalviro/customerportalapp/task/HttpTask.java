/*
 * Runs one request per instance against the portal set statically by configure, which must be
 * called before any task executes because doInBackground reads both static fields. The builder
 * calls set the listener and, for POST, the form body. In the background the task adds stored
 * cookies, sends the request, saves the answer's cookies back into the shared CookieManager, and
 * reads the whole body from the input or error stream into an HttpResponse. onPostExecute then
 * hands that response to the listener on the main thread.
 */
package com.dalviro.customerportalapp.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests a portal route in the background and hands the answer, or a connection failure as a
 * response with code -1, to the listener on the main thread. Redirects are not followed.
 */
public class HttpTask extends AsyncTask<Void, Void, HttpResponse> {
    public interface Listener {
        void onTaskComplete(int taskId, HttpResponse response);
    }

    private static String portalUrl;
    private static CookieManager cookieManager;
    private final HttpRequestMethod method;
    private final String route;
    /**
     * Holds the URL-encoded form; it is written only for POST and ignored for GET.
     */
    private final StringBuilder form = new StringBuilder();
    private int taskId;
    private Listener listener;

    public HttpTask(HttpRequestMethod method, String route) {
        this.method = method;
        this.route = route;
    }

    /** Sets the portal address the routes are relative to, and the store that keeps the session. */
    public static void configure(String portalUrl, CookieManager cookieManager) {
        HttpTask.portalUrl = portalUrl;
        HttpTask.cookieManager = cookieManager;
    }

    /**
     * Must be called before execute, since onPostExecute calls the listener without checking it.
     */
    public HttpTask listener(int taskId, Listener listener) {
        this.taskId = taskId;
        this.listener = listener;
        return this;
    }

    /** Adds a form field to a POST body. */
    public HttpTask param(String name, String value) {
        // The & goes only before the second and later pairs: param("a", "x y") then param("b",
        // "1") gives a=x%20y&b=1.
        form.append(form.length() == 0 ? "" : "&").append(Uri.encode(name)).append('=').append(Uri.encode(value));
        return this;
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            // Plain concatenation, so the portal URL must end with a slash and the route must not
            // begin with one; a malformed result throws IllegalArgumentException, which the
            // RuntimeException catch turns into a -1 response.
            URI uri = URI.create(portalUrl + route);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // Without following, a 3xx reaches the listener as an error response, though any
            // cookies it set are still stored below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method.name());
            // CookieManager.get yields a Cookie header holding the stored cookies that match this
            // URI; each value is copied onto the request.
            for (Map.Entry<String, List<String>> header : cookieManager.get(uri, new HashMap<>()).entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (method == HttpRequestMethod.POST) {
                // setDoOutput must come before getOutputStream, and the body has to be written
                // before getResponseCode sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // This call sends the request and reads the status line, so the answer's cookies can
            // be stored only after it.
            int code = connection.getResponseCode();
            cookieManager.put(uri, connection.getHeaderFields());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Non-2xx answers are read from the error stream, which is null when there is no body;
            // the loop's null check then leaves the body empty.
            try (InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new HttpResponse(code, connection.getResponseMessage(), body.toByteArray());
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure becomes code -1 with the exception's toString as message
            // and an empty body, so the listener always gets a response whose toast starts with
            // "-1".
            return new HttpResponse(-1, e.toString(), new byte[0]);
        }
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        listener.onTaskComplete(taskId, response);
    }
}
