// Stand-in for the Stripe SDK (a billing service that can't be had here). confirmPayment hands the
// payment to PaymentRelayActivity, whose result comes back through the host's onActivityResult, as
// with the real SDK; onPaymentResult then answers unpaid: RequiresPaymentMethod with an error.
// Only test code may switch the outcome (the package-private field below).
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.PaymentRelayActivity;

public class Stripe {
    static final int PAYMENT_REQUEST_CODE = 50000;
    static StripeIntent.Status outcome = StripeIntent.Status.RequiresPaymentMethod;

    public Stripe(Context context, String publishableKey) {
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams params) {
        Intent intent = new Intent(activity, PaymentRelayActivity.class);
        intent.putExtra(PaymentRelayActivity.CLIENT_SECRET, params.getClientSecret());
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        String clientSecret = data.getStringExtra(PaymentRelayActivity.CLIENT_SECRET);
        if (clientSecret == null || !clientSecret.contains("_secret_")) {
            callback.onError(new IllegalArgumentException("Invalid client secret"));
            return true;
        }
        String error = outcome == StripeIntent.Status.Succeeded ? null : "Your card was declined.";
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(clientSecret, outcome, error)));
        return true;
    }
}
