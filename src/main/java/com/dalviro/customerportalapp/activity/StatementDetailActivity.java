/*
 * Shows one statement: the statement file name passed in the intent picks the route, and the text
 * is that name above the statement amount formatted in dollars.
 */
package com.dalviro.customerportalapp.activity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import org.json.JSONObject;

/** Shows the statement file ("statementFile") with its amount. */
public class StatementDetailActivity extends PortalTextActivity {
    @Override
    protected String route() {
        return getString(R.string.route_statement_detail_info, User.getInstance().getAccountName(), getIntent().getStringExtra("statementFile"));
    }

    @Override
    protected String describe(JSONObject body) {
        // The name is read from the intent again rather than from the answer; a statementAmount of
        // 82.5 gives the name, a newline, then "$82.50".
        return getIntent().getStringExtra("statementFile") + "\n"
                + new CurrencyFormatter('$').format(JSONUtil.toModel(StatementDetails.class, body).getStatementAmount());
    }
}
