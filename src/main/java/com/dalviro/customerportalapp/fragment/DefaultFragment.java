/*
 * Base class for portal screens, giving subclasses an action-bar spinner, a blocking progress
 * dialog, a retry prompt and a login dialog that all lead back to the subclass's getData. Login
 * posts the entered name and password; a good answer stores its config block in the "config"
 * shared preferences, replaces the User singleton and reloads, while a failed one shows the status
 * as a toast and reopens the dialog. The spinner state lives in menuLoading, which
 * onCreateOptionsMenu reads each time the menu is rebuilt.
 */
package com.dalviro.customerportalapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Base of the portal's screens: title, loaders, retry and the login dialog. */
public abstract class DefaultFragment extends Fragment implements HttpTask.Listener {
    private boolean menuLoading;
    private ProgressDialog loaderDialog;

    /** Loads the screen's data. */
    protected abstract void getData();

    protected void setTitle(int titleRes) {
        requireActivity().setTitle(titleRes);
    }

    protected void showMenuLoader() {
        setMenuLoader(true);
    }

    protected void hideMenuLoader() {
        setMenuLoader(false);
    }

    /**
     * Enabling the options menu and invalidating it makes the activity rebuild the menu, so
     * onCreateOptionsMenu runs again and adds or leaves out the spinner item to match menuLoading.
     */
    private void setMenuLoader(boolean loading) {
        menuLoading = loading;
        setHasOptionsMenu(true);
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuLoading) {
            // A ProgressBar as the action view turns the item into a spinner; forcing it always
            // into the bar keeps it out of the overflow menu.
            menu.add(R.string.info_loading).setActionView(new ProgressBar(getContext())).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    protected void showLoaderDialog(int messageRes) {
        // Any dialog still open is dismissed first, so a repeated call does not leave one on
        // screen that loaderDialog no longer references.
        hideLoaderDialog();
        loaderDialog = ProgressDialog.show(getContext(), null, getString(messageRes), true);
    }

    protected void hideLoaderDialog() {
        if (loaderDialog != null) {
            loaderDialog.dismiss();
            loaderDialog = null;
        }
    }

    protected void showRetry() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.info_load_failed)
                .setPositiveButton(R.string.action_retry, (dialog, which) -> {
                    // Same order as after login: spinner on, then reload through the subclass.
                    showMenuLoader();
                    getData();
                })
                .show();
    }

    /** Asks for the user's name and password and logs in; getData runs again once logged in. */
    protected void openLoginDialog() {
        // Inflated without a parent because the dialog hosts it; the lambda below keeps this view
        // to read both fields when the button is clicked.
        View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        // The request is built only on the positive click, so it sends the fields as they stand
        // then, form-encoded by HttpTask.param.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_login)
                .setView(view)
                .setPositiveButton(R.string.title_login, (dialog, which) -> new HttpTask(HttpRequestMethod.POST, getString(R.string.route_login))
                        .param("username", ((TextView) view.findViewById(R.id.et_username)).getText().toString())
                        .param("password", ((TextView) view.findViewById(R.id.et_password)).getText().toString())
                        .listener(0, (taskId, response) -> onLogin(response))
                        .execute())
                .show();
    }

    /** Fills User and the "config" preferences from the login answer: booleans as booleans, the rest as strings. */
    private void onLogin(HttpResponse response) {
        // The answer arrives asynchronously and the fragment may have left its activity by then;
        // requireActivity would throw, so the answer is dropped.
        if (!isAdded()) {
            return;
        }
        try {
            JSONObject body = response.getBodyAsJsonObject();
            // getJSONObject throws when config is missing or not an object, so such an answer
            // takes the failed-login path, just as an error answer does when its absent body fails
            // to parse.
            JSONObject config = body.getJSONObject("config");
            SharedPreferences.Editor editor = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = config.get(key);
                // Example: {"outageApiEnabled":false,"prepayLinkText":"Pay ahead"} stores boolean
                // false and the string "Pay ahead"; a number 5 would be stored as the string "5".
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    editor.putString(key, String.valueOf(value));
                }
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so getData below already sees the new values.
            editor.apply();
            // Gson builds the new User from the same body, taking accountName and currentAccount
            // and skipping config, which User has no field for.
            User.setInstance(JSONUtil.toModel(User.class, body));
            showMenuLoader();
            getData();
        } catch (JSONException e) {
            response.displayErrorAsToast(getContext());
            // Each failure opens a fresh dialog so the user can try again.
            openLoginDialog();
        }
    }
}
