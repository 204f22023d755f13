// Stand-in for the Stripe SDK (a billing service that can't be had here): where the real SDK
// confirms the payment with Stripe's servers, this returns at once with the client secret.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRelayActivity extends Activity {
    public static final String CLIENT_SECRET = "client_secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(CLIENT_SECRET, getIntent().getStringExtra(CLIENT_SECRET)));
        finish();
    }
}
