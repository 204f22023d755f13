package com.stripe.android

import com.stripe.android.model.StripeIntent

/** Test only: the Stripe stand-in answers paid while [block] runs, and as before afterwards. */
fun <T> whileStripePays(block: () -> T): T {
    val before = Stripe.outcome
    Stripe.outcome = StripeIntent.Status.Succeeded
    try {
        return block()
    } finally {
        Stripe.outcome = before
    }
}
