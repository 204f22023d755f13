package com.zenlafen.app.util

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenlafen.app.R
import com.stripe.android.PaymentConfiguration

class AppController : Application() {

    override fun onCreate() {
        super.onCreate()

        // Defaults run from today to tomorrow, each kept in both format1 and format2 so callers
        // can pick either form.
        fromDate = AppUtil.getDate(format1)
        apiFromDate = AppUtil.getDate(format2)
        apiToDate = AppUtil.incrementDateByOne(format2)
        toDate = AppUtil.incrementDateByOne(format1)
        PaymentConfiguration.init(
            applicationContext,
            getString(R.string.stripe_publishable_key)
        )

        FirebaseApp.initializeApp(this)

        FirebaseCrashlytics.getInstance()
    }

    companion object {

        private val mInstance: AppController? = null
        var isChatActivityVisible: Boolean = false
        var currentfragment: String = ""
        var fromDate = ""
        var toDate = ""
        var apiFromDate = ""
        var apiToDate = ""
        /**
         * Companion values are process-wide and start as 1, 2 and 0 until reassigned.
         */
        var room = 1
        var guest = 2
        var child = 0
        var format1 = "dd EEE"
        var format2 = "dd-MM-yyyy"
    }
}
