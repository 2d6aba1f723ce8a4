package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the payment form that the portal's payment-state route answered ("paymentState"). */
public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadData(getIntent().getStringExtra("paymentState"), "text/html", "UTF-8");
    }
}
