/*
 * Checks that the app starts from its manifest: the launcher entry resolves to the login screen
 * with its form shown, and each activity the manifest declares under the app's package can be
 * started and inflates a layout. Activities are started through AppTest.start, which also waits
 * for their requests, and a session is stored with signIn between starts.
 */
package com.zenlafen.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import com.zenlafen.app.model.CommonDropDownModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun launcherFromTheManifestShowsTheLoginForm() {
        // Resolves the launcher the way the device would, so a change of launcher activity in the
        // manifest fails this test.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = start(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        assertTrue(activity is LoginSignUpActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.consLogin).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btLogin).visibility)
    }

    @Test
    fun everyActivityOfTheManifestInflatesItsLayout() {
        // Activities that read intent extras get the ones they need here; any type missing from
        // the map is started with an empty Intent.
        val extras = mapOf<Class<*>, Intent>(
            BookingDetailsActivity::class.java to Intent().putExtra("booking_id", "2"),
            ChatActivity::class.java to Intent().putExtra("sender_id", "2"),
            CheckoutActivityKotlin::class.java to Intent().putExtra("amount", "200"),
            FullImageActivity::class.java to Intent().putExtra("path", arrayListOf("${backend.baseUrl()}x.png")),
            PackagePaymentActivity::class.java to Intent().putExtra("holiday_package_id", "1").putExtra("master_id", "2")
                .putExtra("hotel_check_in", "01-01-2030").putExtra("total_amount", "299"),
            PaymentActivity::class.java to Intent().putExtra("id", "1").putExtra("hotel_id", "2")
                .putExtra("total_price", "100").putExtra("incidental_amount", "10").putExtra("total_amount", "110"),
            ResetPasswordActivity::class.java to Intent().putExtra("data", "alex@example.com").putExtra("id", "1"),
            ReviewAndRatingActivity::class.java to Intent().putExtra("id", "1").putExtra("hotel_id", "2"),
            RoomDetailActivity::class.java to Intent().putExtra("hotel_id", "2").putExtra("from_date", "01-01-2030")
                .putExtra("to_date", "02-01-2030"),
            VerifyOtpActivity::class.java to Intent().putExtra("id", "1").putExtra("from", "login").putExtra("data", "5550100"),
            VerifyRoomDetailsActivity::class.java to Intent().putExtra("id", "1").putExtra("hotel_id", "2")
                .putExtra("coupon_code", "").putExtra("dataList", ArrayList<CommonDropDownModel>())
        )
        // Only activities whose class name starts with the app's package are kept, so activities
        // declared by libraries are not started.
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities
            .filter { it.name.startsWith(app.packageName) }
            // the launcher first: a stored login would send it straight on
            .sortedBy { it.name != LoginSignUpActivity::class.java.name }
        // Pins the count, so an activity added to or removed from the manifest has to be accounted
        // for here too.
        assertEquals(32, activities.size)
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            val activity = start(type, extras[type] ?: Intent())
            // A screen that inflated its layout has a child under the content frame; the class
            // name labels the failure.
            assertNotNull(info.name, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            // Stores a session after each start, so every screen after the launcher opens as it
            // would for a signed-in user.
            signIn()
        }
    }
}
