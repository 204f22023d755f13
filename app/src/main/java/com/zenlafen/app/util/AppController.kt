/*
 * Holds booking search state shared by every screen and starts the app's SDKs when the process
 * launches. onCreate fills the date fields from AppUtil before any screen reads them, then
 * configures Stripe and Firebase. The companion's fields last as long as the process, so a change
 * made on one screen is seen by all the others.
 */
package com.zenlafen.app.util

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenlafen.app.R
import com.stripe.android.PaymentConfiguration

class AppController : Application() {

    override fun onCreate() {
        super.onCreate()

        // Each date is built twice, with format1 for display and format2 for requests, so both
        // pairs start as today and tomorrow.
        fromDate = AppUtil.getDate(format1)
        apiFromDate = AppUtil.getDate(format2)
        apiToDate = AppUtil.incrementDateByOne(format2)
        toDate = AppUtil.incrementDateByOne(format1)
        // The publishable key comes from string resources, and Stripe payment calls need this
        // configuration to be set first.
        PaymentConfiguration.init(
            applicationContext,
            getString(R.string.stripe_publishable_key)
        )

        FirebaseApp.initializeApp(this)

        // This runs after initializeApp because Crashlytics needs the default Firebase app to
        // exist.
        FirebaseCrashlytics.getInstance()
    }

    companion object {

        private val mInstance: AppController? = null
        // RoomDetailActivity reaches this state through the get/set functions below and the other
        // screens through the properties, so the properties' JVM accessors carry other names.
        @set:JvmName("chatActivityVisible")
        var isChatActivityVisible: Boolean = false
        var currentfragment: String = ""
        @get:JvmName("fromDate") @set:JvmName("fromDate")
        var fromDate = ""
        @get:JvmName("toDate") @set:JvmName("toDate")
        var toDate = ""
        @get:JvmName("apiFromDate") @set:JvmName("apiFromDate")
        var apiFromDate = ""
        @get:JvmName("apiToDate") @set:JvmName("apiToDate")
        var apiToDate = ""
        /**
         * A search starts with one room, two guests and no children, and onCreate does not reset
         * these.
         */
        @get:JvmName("room") @set:JvmName("room")
        var room = 1
        @get:JvmName("guest") @set:JvmName("guest")
        var guest = 2
        @get:JvmName("child") @set:JvmName("child")
        var child = 0
        @get:JvmName("format1")
        var format1 = "dd EEE"
        /**
         * Only the getters of the formats are renamed, since no setFormat function would clash
         * with their setters.
         */
        @get:JvmName("format2")
        var format2 = "dd-MM-yyyy"

        fun setChatActivityVisible(visible: Boolean) { isChatActivityVisible = visible }
        fun getFromDate() = fromDate
        fun setFromDate(date: String) { fromDate = date }
        fun getToDate() = toDate
        fun setToDate(date: String) { toDate = date }
        fun getApiFromDate() = apiFromDate
        fun setApiFromDate(date: String) { apiFromDate = date }
        fun getApiToDate() = apiToDate
        fun setApiToDate(date: String) { apiToDate = date }
        fun getRoom() = room
        fun setRoom(count: Int) { room = count }
        fun getGuest() = guest
        fun setGuest(count: Int) { guest = count }
        fun getChild() = child
        fun setChild(count: Int) { child = count }
        fun getFormat1() = format1
        fun getFormat2() = format2
    }
}
