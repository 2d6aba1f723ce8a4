/*
 * Wraps one HTTP answer as a status and a body. Any 2xx code counts as success; for other codes
 * the body is not kept, and any text it had replaces the server's status message, so a toast reads
 * e.g. "503 Portal down". Parsing the body as JSON therefore fails for every error answer, which
 * callers treat as their error signal.
 */
package com.dalviro.customerportalapp.net.http;

import android.content.Context;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** A portal answer. An error answer keeps no body: its text, if any, becomes the status message. */
public class HttpResponse {
    private final Status responseStatus;
    private final byte[] responseBody;

    public HttpResponse(int code, String message, byte[] body) {
        Status status = new Status(code, message);
        boolean ok = status.isOK();
        // A 404 with body "No such file" gets that text as its message; an empty error body keeps
        // the reason phrase the connection reported.
        responseStatus = ok || body.length == 0 ? status : new Status(code, new String(body, StandardCharsets.UTF_8));
        responseBody = ok ? body : null;
    }

    public Status getResponseStatus() {
        return responseStatus;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public JSONObject getBodyAsJsonObject() throws JSONException {
        // A missing body parses as the empty string, which JSONObject rejects with a
        // JSONException.
        return new JSONObject(responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
    }

    /**
     * Falls back to an empty object, so callers can read with opt getters without a try.
     */
    public JSONObject optBodyAsJsonObject() {
        try {
            return getBodyAsJsonObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void displayErrorAsToast(Context context) {
        Toast.makeText(context, responseStatus.code + " " + responseStatus.message, Toast.LENGTH_LONG).show();
    }

    public static class Status {
        private final int code;
        private final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public boolean isOK() {
            // Integer division: 200 through 299 give 2, and the -1 used for connection failures
            // gives 0, so it is never OK.
            return code / 100 == 2;
        }
    }
}
