/*
 * Asks the portal for the current account's autopay enrollment and shows the enrolled source's
 * enum name as the screen text, reusing PortalTextActivity's request-and-display flow.
 */
package com.dalviro.customerportalapp.activity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;

import org.json.JSONObject;

/** Shows the autopay source the current account is enrolled with. */
public class ManageAutopayActivity extends PortalTextActivity {
    @Override
    protected String route() {
        return getString(R.string.route_autopay_enrollment, User.getInstance().getAccountName());
    }

    @Override
    protected String describe(JSONObject body) {
        // Gson maps the body's autopaySource string onto the enum by name, so an answer of
        // BANK_ACCOUNT shows exactly "BANK_ACCOUNT".
        return JSONUtil.toModel(AutopayEnrollmentViewModel.class, body).getAutopaySource().name();
    }
}
