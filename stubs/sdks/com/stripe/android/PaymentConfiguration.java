// Stand-in for the Stripe SDK (a billing service that can't be had here): keeps the publishable key.
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {
    static String publishableKey = "";

    public static void init(Context context, String key) {
        publishableKey = key;
    }
}
