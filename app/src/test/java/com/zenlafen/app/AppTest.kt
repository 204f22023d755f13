package com.zenlafen.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.backend.Backend
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Shared ground of the job tests: the stand-in backend (one per JVM class loader, because
 * ApiClient reads its URL once), a clean app state before each test, and a way to let the app's
 * requests finish and their callbacks run on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val backend: Backend by lazy {
            Backend.start().also { System.setProperty("api.base.url", it.baseUrl()) }
        }
    }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun cleanState() {
        backend.reset()
        // the app keeps these singletons for the process; each test gets a new Application
        listOf(QRPrefs::class.java to "instance", ApiClient::class.java to "retrofit").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until no request of the app is in flight and no callback is pending. */
    fun settle() {
        val dispatcher = (ApiClient.getClient(app).callFactory() as OkHttpClient).dispatcher()
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            while (dispatcher.runningCallsCount() > 0) {
                check(System.currentTimeMillis() < deadline) { "request did not finish" }
                Thread.sleep(5)
            }
            shadowOf(Looper.getMainLooper()).idle()
        } while (dispatcher.runningCallsCount() > 0)
    }

    /** The seeded user's row. */
    fun user(email: String = "alex@example.com"): JsonObject =
        backend.table("users").first { it.get("email").asString == email }

    /** Stores the seeded user's session as a login does, so a screen can be opened directly. */
    fun signIn(): String {
        val user = user()
        val prefs = QRPrefs.getInstance(app)
        prefs.setLoggedIn(true)
        prefs.id = user.get("id").asString
        prefs.name = user.get("full_name").asString
        prefs.email = user.get("email").asString
        prefs.phone = user.get("phone").asString
        prefs.setSOS(user.get("sos1").asString)
        prefs.setSOS2(user.get("sos2").asString)
        prefs.setSOS3(user.get("sos3").asString)
        return prefs.id
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        val activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()
        settle()
        return activity
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Text of the message dialog the app shows for the backend's messages. */
    fun dialogMessage(): String? = dialog()?.findViewById<TextView>(R.id.tv_message)?.text?.toString()

    fun dialogClick(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        settle()
    }

    /** The texts of a list's rows, laid out so that every row is bound. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rowText(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** Runs home's drawer animation to its end: it settles only in computeScroll, which
     *  Robolectric does not call by itself. */
    fun settleDrawer(main: Activity): DrawerLayout {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        repeat(100) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        return drawer
    }

    /** Opens home's side menu and returns its row with the label. */
    fun drawerItem(main: Activity, label: Int): View {
        click(main, R.id.ivDrawer)
        check(settleDrawer(main).isDrawerOpen(Gravity.START)) { "the drawer did not open" }
        return rows(main.findViewById(R.id.recyclerView)).first { rowText(it, R.id.tvProfile) == main.getString(label) }
    }

    /** Taps the side-menu row with the label and opens the screen it starts. */
    fun fromDrawer(main: Activity, label: Int): Activity {
        drawerItem(main, label).performClick()
        settle()
        return follow(main)
    }

    /** The day [offset] days from today as dd-MM-yyyy, the app's API form. */
    fun day(offset: Int): String = LocalDate.now().plusDays(offset.toLong()).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))

    /** Taps a date field and picks the day (dd-MM-yyyy) in the date picker it opens. */
    fun pickDate(field: View, date: String) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val d = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        picker.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Lays the list out on a phone-sized screen and returns the rows on it. */
    fun screenful(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1200)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Scrolls the list to its top and then to its tenth row, so that its paging runs again. */
    fun scrollToEnd(list: RecyclerView) {
        for (position in listOf(0, 9)) {
            list.scrollToPosition(position)
            screenful(list)
        }
        settle()
    }

    /** The next page fails on the network, then finds no network, then loads; the spinner goes each time. */
    fun nextPageFailsThenLoads(screen: Activity, path: String, count: Int): RecyclerView {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        for (fail in listOf({ backend.fault(path, 0) }, { offline(true) }, {})) {
            fail()
            scrollToEnd(list)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.bottomProgress).visibility)
            backend.fault(path, null)
            offline(false)
        }
        assertEquals(count, list.adapter!!.itemCount)
        return list
    }

    /** Takes the device's network away (true) or gives it back, as AppUtil.isNetworkConnected sees it. */
    fun offline(off: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(if (off) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Waits up to 10 s for work on other threads (Glide's image loads) to reach the main looper. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }
}
