// Stand-in for the Stripe SDK (a billing service that can't be had here).
package com.stripe.android;

public interface ApiResultCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
