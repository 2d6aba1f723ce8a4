/*
 * Entry screen: before anything else it points HttpTask at the portal address with a fresh cookie
 * store, then places the dashboard fragment in the content view.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.task.HttpTask;

import java.net.CookieManager;

/** The launcher: points HttpTask at the portal (the portal_url setting) and shows the dashboard. */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpTask.configure(getString(R.string.portal_url), new CookieManager());
        // Only on a fresh start; after recreation the fragment manager restores the dashboard
        // itself, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DashboardFragment()).commit();
        }
    }
}
