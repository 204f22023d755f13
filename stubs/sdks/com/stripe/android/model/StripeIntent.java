// Stand-in for the Stripe SDK (a billing service that can't be had here).
package com.stripe.android.model;

public interface StripeIntent {
    enum Status { RequiresPaymentMethod, Succeeded }
}
