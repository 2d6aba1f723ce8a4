/*
 * Base for screens that show one block of text fetched from the portal. onCreate builds a padded
 * TextView and fires a single GET for the subclass's route, and onTaskComplete passes the parsed
 * JSON body to the subclass's describe. When the body does not parse, as with every error answer,
 * whose body HttpResponse drops, the status code and message appear as a toast instead.
 */
package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/** A screen of one text: what a portal route answers, or the failure as a toast. */
abstract class PortalTextActivity extends Activity implements HttpTask.Listener {
    private TextView textView;

    protected abstract String route();

    protected abstract String describe(JSONObject body);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        setContentView(textView);
        // The task id is ignored in onTaskComplete, since each screen sends only this one request.
        new HttpTask(HttpRequestMethod.GET, route()).listener(0, this).execute();
    }

    @Override
    public void onTaskComplete(int taskId, HttpResponse response) {
        try {
            textView.setText(describe(response.getBodyAsJsonObject()));
        } catch (JSONException e) {
            response.displayErrorAsToast(this);
        }
    }
}
