package com.zenlafen.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.stripe.android.view.PaymentRelayActivity
import com.stripe.android.whileStripePays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

/** The wallet (balance, card top-up, history) and holiday packages (browse, book, bookings). */
class WalletPackageJobsTest : AppTest() {

    // ---- wallet ---------------------------------------------------------------------------------

    @Test
    fun walletShowsTheBalanceAndEveryTransaction() {
        val wallet = fromDrawer(home(), R.string.my_wallet)
        // The screen shows the balance with a dollar sign, while the backend stores the plain
        // two-decimal string.
        assertEquals("$500.00", text(wallet, R.id.tvAmount))
        assertEquals("500.00", user().get("wallet").asString)

        click(wallet, R.id.tvViewTransactions)
        // Only user 1's rows are counted, and the row title is that row's date and time joined by
        // one space.
        val history = backend.table("wallet_history").filter { it.str("user_id") == "1" }
        val row = rows(list(wallet, R.id.rvPaymentHistory)).single()
        assertEquals(1, history.size)
        // The four views of the single row must read title, type, status and amount, in that
        // order.
        assertEquals(
            listOf(history[0].str("date") + " " + history[0].str("time"), "Transaction Type : Add Money", "Success", "$500.00"),
            listOf(R.id.tvName, R.id.tvId, R.id.tvStatus, R.id.tvAmount).map { rowText(row, it) }
        )
        // A Success status is drawn in the app's green colour.
        assertEquals(ContextCompat.getColor(app, R.color.green), row.findViewById<TextView>(R.id.tvStatus).currentTextColor)

        // Add money swaps the panels: the top-up form is shown and the history is hidden.
        click(wallet, R.id.tvAddMoney)
        assertEquals(View.VISIBLE, wallet.findViewById<View>(R.id.clAddMoney).visibility)
        assertEquals(View.GONE, wallet.findViewById<View>(R.id.clPaymentHistory).visibility)
    }

    @Test
    fun cardTopUpThatStripeDeclinesCreditsNothing() {
        val wallet = fromDrawer(home(), R.string.my_wallet)
        // Only the card screen is needed here, so the started intent that `openCheckout` returns
        // is dropped.
        val (_, checkout) = openCheckout(wallet)

        // With no card typed in, Pay only shows a toast and starts nothing.
        click(checkout, R.id.payButtonNew)
        assertEquals("Please enter card details.", toast())
        assertNull(shadowOf(checkout).nextStartedActivity)

        enterCard(checkout)
        // `pay` runs without `whileStripePays` here, so the payment ends in the decline alert,
        // unlike the paid test below.
        pay(checkout)
        val alert = dialog()!!
        assertEquals("Payment failed", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals("Your card was declined.", alert.findViewById<TextView>(android.R.id.message).text.toString())
        // A declined card leaves the balance and the history untouched.
        assertEquals("500.00", user().get("wallet").asString)
        assertEquals(1, backend.table("wallet_history").size)
    }

    @Test
    fun paidCardTopUpCreditsTheWallet() {
        val wallet = fromDrawer(home(), R.string.my_wallet)
        val (started, checkout) = openCheckout(wallet)
        enterCard(checkout)
        // This is the same card entry as in the declined test, but `pay` is wrapped in
        // `whileStripePays`.
        whileStripePays { pay(checkout) }

        // `showedToast` checks that the success string was shown at some point. `toast()` must
        // read the wallet endpoint's own reply, "Money added successfully".
        assertTrue(ShadowToast.showedToast(app.getString(R.string.payment_success)))
        assertEquals("Money added successfully", toast())
        // The starting 500.00 plus the 200 chip gives 700.00, and the new history row records both
        // the 200.00 and that closing balance.
        assertEquals("700.00", user().get("wallet").asString)
        val credit = backend.table("wallet_history").last()
        assertEquals(listOf("Add Money", "200.00", "700.00"), listOf(credit.str("action"), credit.str("amount"), credit.str("closing_balance")))

        assertTrue(checkout.isFinishing)
        // The card screen finishes with a result. It is passed back to the wallet by hand under
        // the original request, so the wallet can refresh its balance.
        shadowOf(wallet).receiveResult(started.intent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        settle()
        assertEquals("$700.00", text(wallet, R.id.tvAmount))
        click(wallet, R.id.tvViewTransactions)
        // The test expects the new credit to be the top row of the history.
        val top = rows(list(wallet, R.id.rvPaymentHistory)).first()
        assertEquals("Transaction Type : Add Money $200.00", rowText(top, R.id.tvId) + " " + rowText(top, R.id.tvAmount))
    }

    @Test
    fun addMoneyNeedsAnAmountAboveZero() {
        val wallet = fromDrawer(home(), R.string.my_wallet)
        // An empty amount and an amount of "0" each give their own toast. Neither starts the card
        // screen or creates a payment intent.
        click(wallet, R.id.tvAddMoneyButton)
        assertEquals(app.getString(R.string.enter_amount), toast())
        type(wallet, R.id.etRechargeAmount, "0")
        click(wallet, R.id.tvAddMoneyButton)
        assertEquals(app.getString(R.string.amount_must_be_grater_than_zero), toast())
        assertNull(shadowOf(wallet).nextStartedActivity)
        assertEquals(0, backend.table("payment_intents").size)
    }

    @Test
    fun addMoneyTakesATenDigitOrDecimalAmountToTheCard() {
        val wallet = fromDrawer(home(), R.string.my_wallet)
        // "2500000000" is above the largest Int, 2147483647. It must still reach the card screen
        // unchanged as the string extra "amount", as must a decimal amount.
        for (amount in listOf("2500000000", "12.50")) {
            type(wallet, R.id.etRechargeAmount, amount)
            click(wallet, R.id.tvAddMoneyButton)
            assertEquals(amount, shadowOf(wallet).nextStartedActivityForResult.intent.getStringExtra("amount"))
        }
    }

    // ---- holiday packages -----------------------------------------------------------------------

    @Test
    fun homeListsThePackagesAndACardOpensItsDetails() {
        val main = home()
        val cards = rows(list(main, R.id.rvHolidays))
        val packages = backend.table("packages")
        // One card is expected for each row of the packages table, in table order.
        assertEquals(packages.map { it.str("title") }, cards.map { rowText(it, R.id.tvTitle) })
        assertEquals(listOf("3 days, 2 Nights", "$299.00"), listOf(rowText(cards[0], R.id.tvDuaration), rowText(cards[0], R.id.tvPrice)))
        // The image arrives asynchronously, so the test waits for the drawable instead of reading
        // it at once.
        waitFor("the package image") { cards[0].findViewById<ImageView>(R.id.ivPackage).drawable != null }

        cards[0].performClick()
        val details = follow(main)
        assertEquals(
            listOf(
                "Harbour Weekend Escape", "Hotel : Harbour View Hotel", "Price : $299.00", "Room Type : Deluxe Room",
                packages[0].str("description"), "Location : Port Ellis", "Duration : 3 Days, 2 Nights"
            ),
            listOf(R.id.tvPackageTitle, R.id.tvTitle, R.id.tvPrice, R.id.tvRoomType, R.id.tvDescTxt, R.id.tvLocation, R.id.tvDuration)
                .map { text(details, it) }
        )
        // The first package's hotel is the row with id 2, and its rating string must match the
        // RatingBar's float rating.
        val hotel = backend.table("hotels").first { it.str("id") == "2" }
        assertEquals(hotel.str("ratings").toFloat(), details.findViewById<RatingBar>(R.id.ratingBar).rating)
    }

    @Test
    fun bookingAPackagePaysFromTheWalletAndListsTheBooking() {
        val details = packageDetails(home(), 0)
        // `start` is also compared later with the stored check_in_date, so `day` gives the date in
        // the backend's own string format.
        val start = day(5)
        pickDate(details.findViewById(R.id.tvStartDate), start)
        // Days 5 to 8 are three days apart, which matches the three-day package. Days 5 to 7 are
        // rejected in `bookNowNeedsBothDatesThePackagesDaysApart`.
        pickDate(details.findViewById(R.id.tvEndDate), day(8))
        click(details, R.id.tvBookNow)
        val payment = follow(details)
        // This screen prints prices with one decimal ("$299.0"), unlike the two decimals on the
        // home card.
        assertEquals(
            listOf("Pay $299.0", "Total Price : $299.0", "Wallet Amount $500.0"),
            listOf(R.id.tvPay, R.id.tvRoomPrice, R.id.tvWallet).map { text(payment, it) }
        )

        click(payment, R.id.tvPay)
        assertEquals("Are you sure, you want to pay amount from your wallet?", dialogMessage())
        dialogClick(R.id.tv_yes)
        val booking = backend.table("package_bookings").last()
        // A confirmed payment leaves one new Pending booking for user 1 and package 1, and takes
        // 500 − 299 = 201.00 from the wallet as a "Package Booking" entry.
        assertEquals(listOf("1", "1", start, "Pending"), listOf("user_id", "holiday_package_id", "check_in_date", "status").map { booking.str(it) })
        assertEquals("201.00", user().get("wallet").asString)
        assertEquals("Package Booking", backend.table("wallet_history").last().str("action"))
        assertEquals("Your package is booked. Reservation ID: " + booking.str("reservation_id"), dialogMessage())

        // Confirming the reservation dialog restarts MainActivity with CLEAR_TASK. The test starts
        // that intent itself and expects the new reservation at the top of the bookings list.
        dialogClick(R.id.tv_yes)
        val home = shadowOf(payment).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val bookings = fromDrawer(start(MainActivity::class.java, home), R.string.package_bookings)
        assertEquals(booking.str("reservation_id"), rowText(rows(list(bookings, R.id.recyclerView)).first(), R.id.tvId))
    }

    @Test
    fun bookNowNeedsBothDatesThePackagesDaysApart() {
        val details = packageDetails(home(), 0)
        click(details, R.id.tvBookNow)
        assertEquals("Please select start date.", toast())
        pickDate(details.findViewById(R.id.tvStartDate), day(5))
        click(details, R.id.tvBookNow)
        assertEquals("Please select end date.", toast())
        pickDate(details.findViewById(R.id.tvEndDate), day(7))
        click(details, R.id.tvBookNow)
        // With days 5 to 7 the gap is only two days, so the three-day rule refuses the booking and
        // nothing starts.
        assertEquals("Please select start and end date with differnce of 3 days.", toast())
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun bookNowCountsTheDaysAcrossASpringForwardNight() {
        val zone = TimeZone.getDefault()
        // Berlin becomes the default zone so that a 23-hour night falls inside the booking. The
        // old zone is restored in `finally` so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val rules = ZoneId.of("Europe/Berlin").rules
            var change = rules.nextTransition(Instant.now())
            // The loop skips fall-back overlaps and any spring-forward gap on or before today,
            // leaving the next gap on a later date.
            while (!change.isGap || change.dateTimeBefore.toLocalDate() <= LocalDate.now()) change = rules.nextTransition(change.instant)
            // `from` is one less than the number of days to the change day. If the gap is 29 days
            // away, `from` is 28 and the end is day 31, so the range spans the short night. A
            // count of elapsed 24-hour periods would fall short of 3 days.
            val from = (change.dateTimeBefore.toLocalDate().toEpochDay() - LocalDate.now().toEpochDay()).toInt() - 1
            val details = packageDetails(home(), 0)
            pickDate(details.findViewById(R.id.tvStartDate), day(from))
            pickDate(details.findViewById(R.id.tvEndDate), day(from + 3))
            click(details, R.id.tvBookNow)
            assertEquals(PackagePaymentActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun bookNowNeedsThePackagesDetails() {
        val main = home()
        // The details endpoint fails before the details screen opens. Even same-day dates then get
        // the "not loaded" toast, not a date error, so that check wins.
        backend.fault("holiday_packages/holiday_package_details", 500)
        val details = packageDetails(main, 0)
        pickDate(details.findViewById(R.id.tvStartDate), day(5))
        pickDate(details.findViewById(R.id.tvEndDate), day(5))
        click(details, R.id.tvBookNow)
        assertEquals(app.getString(R.string.package_details_not_loaded), toast())
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun tooLittleBalanceSendsToMyWallet() {
        // Package 2 is booked for five days, from day 5 to day 10. Its price exceeds the 500.00
        // balance, so Pay asks to add money.
        val details = packageDetails(home(), 2)
        pickDate(details.findViewById(R.id.tvStartDate), day(5))
        pickDate(details.findViewById(R.id.tvEndDate), day(10))
        click(details, R.id.tvBookNow)
        val payment = follow(details)

        click(payment, R.id.tvPay)
        assertEquals("Your wallet balance is low. Are you sure you want to add money in your wallet?", dialogMessage())
        dialogClick(R.id.tv_yes)
        val wallet = shadowOf(payment).nextStartedActivityForResult
        // Yes opens My wallet for result 101 with `fromPayment` set. No booking is added and the
        // balance stays at 500.00.
        assertEquals(MyWalletActivity::class.java.name to 101, wallet.intent.component!!.className to wallet.requestCode)
        assertTrue(wallet.intent.getBooleanExtra("fromPayment", false))
        assertEquals(1, backend.table("package_bookings").size)
        assertEquals("500.00", user().get("wallet").asString)
    }

    // ---- package bookings -----------------------------------------------------------------------

    @Test
    fun packageBookingsListTheBookingsAndARowOpensItsDetails() {
        val bookings = fromDrawer(home(), R.string.package_bookings)
        val booking = backend.table("package_bookings").single()
        val row = rows(list(bookings, R.id.recyclerView)).single()
        // booking_date is stored in seconds, so it is multiplied by 1000 for `Date`. It is then
        // formatted in the default time zone, like the row.
        val bookedOn = SimpleDateFormat("dd-MM-yyyy").format(Date(booking.get("booking_date").asLong * 1000))
        assertEquals(
            listOf(
                "$299.00", "Harbour Weekend Escape", "PK000001", "3 Days, 2 Nights", "Check-in : " + booking.str("check_in_date"),
                "Booking Date : $bookedOn", "Status : Pending", "Type : Deluxe Room", "Members : 2"
            ),
            listOf(
                R.id.tvAmount, R.id.tvClientName, R.id.tvId, R.id.tvLocation, R.id.tvCheckInDateTime,
                R.id.tvCheckOutDateTime, R.id.tvStatus, R.id.tvRoomType, R.id.tvTotalRoom
            ).map { rowText(row, it) }
        )

        // Each details row is a label and a value, joined here with one space.
        val (_, details) = openBookingDetails(bookings)
        assertEquals(
            listOf(
                "ID : PK000001", "Package : Harbour Weekend Escape", "Total Amount : $299.00", "Room Type : Deluxe Room",
                "Check-in Date : " + booking.str("check_in_date"), "Days : 3", "Nights : 2", "Members : 2",
                "Status : Pending", "Description : " + booking.str("description")
            ),
            rows(list(details, R.id.recyclerView)).map { rowText(it, R.id.tvName) + " " + rowText(it, R.id.tvNameVal) }
        )
        // A Pending booking offers the cancel action.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.tvCancelBooking).visibility)
    }

    @Test
    fun cancelAPackageBookingFromTheRowMenu() {
        val bookings = fromDrawer(home(), R.string.package_bookings)
        rows(list(bookings, R.id.recyclerView)).single().findViewById<View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Robolectric does not tap popup items, so the cancel item is passed straight to the
        // menu's listener.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.cancelBooking))
        assertEquals("Are you sure, you want to cancel this booking?", dialogMessage())

        dialogClick(R.id.tv_yes)
        assertEquals("Cancelled", backend.table("package_bookings").single().str("status"))
        assertTrue(dialogMessage()!!.startsWith("Your package booking has been cancelled."))
        // After OK the same row reads Cancelled and loses its menu button.
        dialogClick(R.id.tv_ok)
        val row = rows(list(bookings, R.id.recyclerView)).single()
        assertEquals("Status : Cancelled", rowText(row, R.id.tvStatus))
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivMore).visibility)
    }

    @Test
    fun cancelAPendingPackageBookingFromItsDetails() {
        val bookings = fromDrawer(home(), R.string.package_bookings)
        val (started, details) = openBookingDetails(bookings)
        click(details, R.id.tvCancelBooking)
        assertEquals("Are you sure, you want to cancel this booking?", dialogMessage())

        dialogClick(R.id.tv_yes)
        assertEquals("Cancelled", backend.table("package_bookings").single().str("status"))
        assertTrue(dialogMessage()!!.startsWith("Your package booking has been cancelled."))
        // In the details screen the second dialog's Yes finishes the screen. Its result is handed
        // back to the list by hand.
        dialogClick(R.id.tv_yes)
        assertTrue(details.isFinishing)
        shadowOf(bookings).receiveResult(started.intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        settle()
        assertEquals("Status : Cancelled", rowText(rows(list(bookings, R.id.recyclerView)).single(), R.id.tvStatus))
    }

    @Test
    fun aFailedPackageBookingsPageIsAskedForAgainAndOnlyACancelInTheDetailsReloadsTheList() {
        val template = backend.table("package_bookings").single()
        // Ten copies of the single booking, with ids 10 to 19, make 11 rows, enough for the list
        // to need a further page.
        repeat(10) { i -> backend.table("package_bookings").add(template.deepCopy().apply { addProperty("id", "${10 + i}") }) }
        val bookings = fromDrawer(home(), R.string.package_bookings)
        val list = nextPageFailsThenLoads(bookings, "holiday_packages/package_booking_listing", 11)
        val (started, _) = openBookingDetails(bookings)
        // A cancelled result must leave the 11 loaded rows alone.
        shadowOf(bookings).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(11, list.adapter!!.itemCount)
        offline(true)
        // With the network off, an OK result must empty the list at once, which shows that a
        // reload began.
        shadowOf(bookings).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(0, rows(list).size)
    }

    // ---- helpers --------------------------------------------------------------------------------

    private fun JsonObject.str(key: String): String = get(key).asString

    private fun list(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

    private fun home(): MainActivity {
        // Signing in must come before MainActivity starts.
        signIn()
        return start(MainActivity::class.java)
    }

    private fun packageDetails(main: MainActivity, index: Int): Activity {
        // `index` counts cards in the order of the packages table.
        rows(list(main, R.id.rvHolidays))[index].performClick()
        return follow(main)
    }

    /** From My wallet: the 200 chip, Add money, and the card screen it opens for a result. */
    private fun openCheckout(wallet: Activity): Pair<IntentForResult, Activity> {
        // The first chip must fill in 200 before Add money is tapped.
        click(wallet, R.id.tvRechargeAmount1)
        assertEquals("200", text(wallet, R.id.etRechargeAmount))
        click(wallet, R.id.tvAddMoneyButton)
        // `peek` leaves the started intent queued, so `follow` can still open it.
        val started = shadowOf(wallet).peekNextStartedActivityForResult()
        assertEquals(111, started.requestCode)
        val checkout = follow(wallet)
        assertEquals("Pay ($200)", text(checkout, R.id.payButtonNew))
        // Opening the card screen must already have created exactly one payment intent, for
        // 200.00.
        assertEquals("200.00", backend.table("payment_intents").single().str("amount"))
        return started to checkout
    }

    private fun enterCard(checkout: Activity) {
        val card = checkout.findViewById<ViewGroup>(R.id.cardInputWidget)
        // The expiry is three years ahead in two digits: a year ending in 99 gives "12/02", and
        // `%02d` keeps the zero. The child views are filled by index as number, expiry and CVC.
        val expiry = String.format("12/%02d", (LocalDate.now().year + 3) % 100)
        listOf("4242 4242 4242 4242", expiry, "123").forEachIndexed { i, s -> (card.getChildAt(i) as EditText).setText(s) }
    }

    /** Taps Pay and does the host's part: hands the payment screen's result back to the card screen. */
    private fun pay(checkout: Activity) {
        click(checkout, R.id.payButtonNew)
        val relay = shadowOf(checkout).nextStartedActivityForResult
        // Pay must start the relay screen for a result, carrying the client secret of the one
        // stored payment intent.
        assertEquals(PaymentRelayActivity::class.java.name, relay.intent.component!!.className)
        val secret = relay.intent.getStringExtra("client_secret")
        assertEquals(backend.table("payment_intents").single().str("client_secret"), secret)
        // An OK result with the same secret is passed back, as the relay screen would return it.
        shadowOf(checkout).receiveResult(relay.intent, Activity.RESULT_OK, Intent().putExtra("client_secret", secret))
        settle()
    }

    /** Taps the first booking of the list; the started intent and the details screen it opens. */
    private fun openBookingDetails(bookings: Activity): Pair<IntentForResult, Activity> {
        // Tapping the first row must start the details screen for result 111. The test then starts
        // that screen itself from the same intent.
        rows(list(bookings, R.id.recyclerView)).first().performClick()
        val started = shadowOf(bookings).nextStartedActivityForResult
        assertEquals(111, started.requestCode)
        return started to start(PackageBookingDetailsActivity::class.java, started.intent)
    }
}
