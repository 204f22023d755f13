// Stand-in for the Stripe SDK (a billing service that can't be had here): a card that passed the
// widget's checks.
package com.stripe.android.model;

public class PaymentMethodCreateParams {
}
