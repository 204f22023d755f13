// Stand-in for the Stripe SDK (a billing service that can't be had here).
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

public class PaymentIntentResult {
    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
