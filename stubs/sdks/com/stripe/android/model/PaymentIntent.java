// Stand-in for the Stripe SDK (a billing service that can't be had here).
package com.stripe.android.model;

public class PaymentIntent implements StripeIntent {
    private final String id;
    private final String clientSecret;
    private final Status status;
    private final Error lastPaymentError;

    public PaymentIntent(String clientSecret, Status status, String errorMessage) {
        this.id = clientSecret.substring(0, clientSecret.indexOf("_secret_"));
        this.clientSecret = clientSecret;
        this.status = status;
        // Only the message is kept here, while the Stripe SDK's PaymentIntent.Error also carries
        // fields such as code and type.
        this.lastPaymentError = errorMessage == null ? null : new Error(errorMessage);
    }

    public Status getStatus() {
        return status;
    }

    public Error getLastPaymentError() {
        return lastPaymentError;
    }

    public static class Error {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
