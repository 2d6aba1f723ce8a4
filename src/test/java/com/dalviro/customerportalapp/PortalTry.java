package com.dalviro.customerportalapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalviro.customerportalapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A try, not a test (the suite leaves it out): starts MainActivity against the portal at portal_url,
 * logs in as -Dusername/-Dpassword and prints what the dashboard shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTry {
    @Test
    public void showDashboard() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        DashboardFragmentTest.idle();
        DashboardFragmentTest.login(System.getProperty("username"), System.getProperty("password"));
        print(content);
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
    }
}
