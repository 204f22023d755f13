/*
 * Drives the signed-in user's screens end to end against the test backend: booking lists and
 * details, cancellation with its wallet refund, reviews, room keys as QR images, front-desk
 * bookings, chat, notifications, referral, user guide, help, coupons, the home drawer, SOS and
 * back handling. Most tests open a screen through home's side menu, tap views, let requests
 * settle, then read both the laid-out rows and the backend's tables. Each check therefore covers
 * what is shown and what was stored. The private helpers wrap AppTest's row, tap and lookup calls.
 */
package com.zenlafen.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zenlafen.app.util.AppController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** Bookings, reviews, room keys, chat, notifications, referral, guide, support, drawer and home. */
class BookingChatInfoJobsTest : AppTest() {

    // ---- helpers --------------------------------------------------------------------------------

    private fun home(): MainActivity {
        // Stores the session first, so home is built with the user already signed in.
        signIn()
        return start(MainActivity::class.java)
    }

    /** Signs in, taps the drawer item on the home screen and opens the screen it starts. */
    private fun fromDrawer(label: Int): Activity = fromDrawer(home(), label)

    /**
     * Rows are laid out by AppTest.rows before they are read, so only bound rows are returned.
     */
    private fun list(activity: Activity, id: Int = R.id.recyclerView) = rows(activity.findViewById<RecyclerView>(id))

    /**
     * Throws NoSuchElementException when no row's text matches, which fails the test at the
     * lookup.
     */
    private fun row(activity: Activity, id: Int, text: String, list: Int = R.id.recyclerView): View =
        list(activity, list).first { rowText(it, id) == text }

    /**
     * Clicks a view inside a row and then waits for any requests the click starts.
     */
    private fun tap(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Reads the booking straight from the backend's table, so assertions see what the server
     * stored, not what the screen shows.
     */
    private fun booking(id: String) = backend.table("bookings").first { it.get("id").asString == id }

    private fun wallet() = user().get("wallet").asString

    // ---- my bookings, details, cancel -----------------------------------------------------------

    @Test
    fun myBookingsListsTheBookingsAndARowOpensItsDetails() {
        val bookings = fromDrawer(R.string.my_bookings)
        // The three seeded bookings appear in descending reservation order.
        assertEquals(listOf("ZL000003", "ZL000002", "ZL000001"), list(bookings).map { rowText(it, R.id.tvId) })
        val b = booking("2")
        // booking_date is in Unix seconds, so it is scaled to milliseconds before the day and
        // month are formatted in the default zone.
        val booked = Date(b.get("booking_date").asLong * 1000)
        val row = row(bookings, R.id.tvId, "ZL000002")
        assertEquals("$540.00", rowText(row, R.id.tvAmount))
        assertEquals("Maple Grove Inn", rowText(row, R.id.tvName))
        assertEquals("Check-in : ${b.get("check_in_date").asString}, 03:00 PM", rowText(row, R.id.tvCheckInDateTime))
        assertEquals("Check-out : ${b.get("check_out_date").asString}, 10:30 AM", rowText(row, R.id.tvCheckOutDateTime))
        assertEquals("Status : Pending", rowText(row, R.id.tvStatus))
        assertEquals(SimpleDateFormat("dd").format(booked), rowText(row, R.id.tvDate))
        assertEquals(SimpleDateFormat("MMM").format(booked), rowText(row, R.id.tvMonth))

        row.performClick()
        // follow starts the activity that the row's click asked for, with the intent and extras
        // that the click built.
        val details = follow(bookings)
        assertEquals("Maple Grove Inn", text(details, R.id.tvHotelName))
        assertEquals("48 Orchard Lane, Millbrook", text(details, R.id.tvHotelAddress))
        // The details list is made of label and value pairs; index 12 holds Status, which the
        // cancel test reads later.
        assertEquals(
            listOf(
                "ID" to ": ZL000002", "Guest Name" to ": Alex Morgan", "Guest Email" to ": alex@example.com",
                "Guest Mobile No." to ": 5550100", "Total Room" to ": 1", "Total Amount" to ": $540.00",
                "Room Type" to ": Garden Suite", "Incidental Amount" to ": $25.00",
                "Check-in Date" to ": ${b.get("check_in_date").asString}", "Check-in Time" to ": 03:00 PM",
                "Check-out Date" to ": ${b.get("check_out_date").asString}", "Check-out Time" to ": 10:30 AM",
                "Status" to ": Pending", "Extra Request" to ": Late arrival, around 9 PM"
            ),
            list(details).map { rowText(it, R.id.tvName) to rowText(it, R.id.tvNameVal) }
        )
        // Cancel is offered while the booking is still pending.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.tvCancelBooking).visibility)
    }

    @Test
    fun myBookingsLoadsTheNextPageWhenTheListEndIsReached() {
        // Nine copies of booking 3 bring the total to twelve, so a first page of ten leaves two
        // rows for the second page.
        val template = booking("3")
        repeat(9) { i ->
            backend.table("bookings").add(template.deepCopy().apply {
                addProperty("id", "${10 + i}"); addProperty("reservation_id", "ZL0000${10 + i}")
                // Each copy is dated 20 + i days before booking 3, so the copies with i = 7 and 8
                // (ZL000017 and ZL000018) are the oldest, and they are the two asserted on the
                // second page.
                addProperty("booking_date", template.get("booking_date").asLong - 86400L * (20 + i))
            })
        }
        val bookings = fromDrawer(R.string.my_bookings)
        assertEquals(10, list(bookings).size) // laying out the full first page reaches its end
        // settle lets the second page's request finish so that its rows are added.
        settle()
        assertEquals(12, list(bookings).size)
        assertEquals(listOf("ZL000017", "ZL000018"), list(bookings).drop(10).map { rowText(it, R.id.tvId) })
    }

    @Test
    fun aMyBookingsPageThatFailsOrFindsNoNetworkIsAskedForAgainAndAnOfflineReloadEmptiesTheList() {
        val template = booking("3")
        // The copies keep booking 3's reservation number; only the total of twelve matters here.
        repeat(9) { i -> backend.table("bookings").add(template.deepCopy().apply { addProperty("id", "${10 + i}") }) }
        val bookings = fromDrawer(R.string.my_bookings)
        // The helper makes the second page fail, then find no network, then load, and checks that
        // the bottom spinner is hidden after each try.
        val list = nextPageFailsThenLoads(bookings, "booking/booking_history", 12)
        // Opening the review starts an activity for a result, which the next lines hand back.
        tap(row(bookings, R.id.tvId, "ZL000001"), R.id.tvReview)
        offline(true)
        // Returning with no network makes the screen reload, and the failed reload leaves the list
        // with 0 rows.
        shadowOf(bookings).receiveResult(shadowOf(bookings).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, rows(list).size)
    }

    @Test
    fun cancellingFromTheListRefundsTheWalletAndHidesCancel() {
        val bookings = fromDrawer(R.string.my_bookings)
        // Cancel asks for confirmation first; answering no must leave the booking pending on the
        // backend.
        tap(row(bookings, R.id.tvId, "ZL000002"), R.id.tvCancelBooking)
        assertEquals("Are you sure, you want to cancel this booking?", dialogMessage())
        dialogClick(R.id.tv_no)
        assertEquals("Pending", booking("2").get("status").asString)

        tap(row(bookings, R.id.tvId, "ZL000002"), R.id.tvCancelBooking)
        dialogClick(R.id.tv_yes)
        // The refund is the total plus the incidental amount shown in the details: 540.00 + 25.00
        // = 565.00.
        assertEquals("Your booking has been cancelled. $565.00 has been refunded to your wallet.", dialogMessage())
        // Dismisses the message; the row is then updated in place.
        dialogClick(R.id.tv_yes)
        val row = row(bookings, R.id.tvId, "ZL000002")
        assertEquals("Status : Cancelled", rowText(row, R.id.tvStatus))
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvCancelBooking).visibility)
        assertEquals("Cancelled", booking("2").get("status").asString)
        // After a 565.00 refund, a balance of 1065.00 means the wallet held 500.00 before.
        assertEquals("1065.00", wallet())
        // The refund is also logged in wallet_history with the same amount.
        assertTrue(backend.table("wallet_history").any { it.get("action").asString == "Refund" && it.get("amount").asString == "565.00" })
    }

    @Test
    fun cancellingFromTheDetailsClosesThemAndTheBookingNoLongerOffersCancel() {
        val bookings = fromDrawer(R.string.my_bookings)
        row(bookings, R.id.tvId, "ZL000002").performClick()
        // Peeks at the intent without consuming it, so follow can still start it and the same
        // details can be reopened afterwards.
        val intent = shadowOf(bookings).peekNextStartedActivity()
        val details = follow(bookings)
        click(details, R.id.tvCancelBooking)
        assertEquals("Are you sure, you want to cancel this booking?", dialogMessage())
        // The first yes confirms the cancel and the second dismisses the refund message, after
        // which the details screen finishes.
        dialogClick(R.id.tv_yes)
        dialogClick(R.id.tv_yes)
        assertTrue(details.isFinishing)
        assertEquals("Cancelled", booking("2").get("status").asString)
        assertEquals("1065.00", wallet())

        // Reopening with the same intent loads the booking again, so the status shown is the one
        // the backend now holds.
        val again = start(BookingDetailsActivity::class.java, Intent(intent))
        assertEquals(": Cancelled", list(again).map { rowText(it, R.id.tvNameVal) }[12])
        assertEquals(View.GONE, again.findViewById<View>(R.id.tvCancelBooking).visibility)
    }

    // ---- review a stay --------------------------------------------------------------------------

    @Test
    fun reviewingACheckedOutStayStoresItAndTheListStopsOfferingReview() {
        val bookings = fromDrawer(R.string.my_bookings)
        // A pending booking offers no review, while the checked-out stay offers review and no
        // longer offers cancel.
        assertEquals(View.GONE, row(bookings, R.id.tvId, "ZL000002").findViewById<View>(R.id.tvReview).visibility)
        val stay = row(bookings, R.id.tvId, "ZL000001")
        assertEquals("Status : Check Out", rowText(stay, R.id.tvStatus))
        assertEquals(View.GONE, stay.findViewById<View>(R.id.tvCancelBooking).visibility)
        tap(stay, R.id.tvReview)
        // The review opens for a result; its intent is kept so the result can be handed back
        // below.
        val intent = shadowOf(bookings).nextStartedActivityForResult
        val review = start(ReviewAndRatingActivity::class.java, Intent(intent.intent))

        val bar = review.findViewById<RatingBar>(R.id.ratingBar)
        // Setting 3 and then 0 shows that a drop to zero is raised to one star rather than
        // ignored, since an ignored set would leave 3.
        bar.rating = 3f
        bar.rating = 0f
        assertEquals(1f, bar.rating) // never below one star
        bar.rating = 4f
        // Spaces around the comment are trimmed before sending, as the stored feedback shows.
        type(review, R.id.etAdditionalComments, "  Lovely garden view  ")
        click(review, R.id.tvSubmit)
        assertEquals("Thank you for your feedback", dialogMessage())
        dialogClick(R.id.tv_yes)
        assertTrue(review.isFinishing)
        val stored = backend.table("reviews").last()
        // The stored rating is a float string, so 4 stars is kept as 4.0.
        assertEquals(listOf("1", "2", "4.0", "Lovely garden view"),
            listOf("booking_id", "hotel_id", "rating", "feedback").map { stored.get(it).asString })
        assertEquals(1, booking("1").get("is_review").asInt)

        // Handing back a cancelled result makes the list reload, and the reviewed stay no longer
        // shows Review.
        shadowOf(bookings).receiveResult(intent.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(View.GONE, row(bookings, R.id.tvId, "ZL000001").findViewById<View>(R.id.tvReview).visibility)
    }

    @Test
    fun laterOrCloseLeavesTheReviewWithoutSendingIt() {
        val bookings = fromDrawer(R.string.my_bookings)
        // Both exits are tried on the same booking, and each must finish the screen.
        for (exit in listOf(R.id.tvLater, R.id.ivClose)) {
            tap(row(bookings, R.id.tvId, "ZL000001"), R.id.tvReview)
            val review = follow(bookings)
            click(review, exit)
            assertTrue(review.isFinishing)
        }
        // Four reviews are seeded; the count stays at four and is_review stays 0, so neither exit
        // sent anything.
        assertEquals(4, backend.table("reviews").size)
        assertEquals(0, booking("1").get("is_review").asInt)
    }

    // ---- room keys ------------------------------------------------------------------------------

    private fun assertShowsQr(keys: Activity, reservation: String, room: String) {
        // A row is matched by reservation and room together, because one front-desk reservation
        // can list several rooms.
        tap(list(keys).first { rowText(it, R.id.tvId) == reservation && rowText(it, R.id.tvRoomNo) == "Room No. : $room" }, R.id.tvShowKey)
        val image = dialog()!!.findViewById<ImageView>(R.id.imageView)
        // The QR image does not arrive within settle, so the test polls until the drawable is set.
        waitFor("the QR image") { image.drawable != null }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertTrue(bitmap.width > 0 && bitmap.height > 0)
        // a QR code: dark modules on white
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The image must contain both opaque black and opaque white pixels, as a rendered QR code
        // does.
        assertTrue(pixels.any { it == 0xff000000.toInt() } && pixels.any { it == 0xffffffff.toInt() })
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which the colour checks in assertShowsQr
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrKeysListsTheKeysAndShowsOneAsAQrImage() {
        val keys = fromDrawer(R.string.qr_key)
        // Each row is read as reservation, hotel, room, floor and building.
        assertEquals(
            listOf(
                listOf("ZL000002", "Maple Grove Inn", "Room No. : G1", "Floor No. : 0", "Building No. : Main"),
                listOf("ZL000003", "Seaside Lodge", "Room No. : S1", "Floor No. : 0", "Building No. : Beach House")
            ),
            list(keys).map { r -> listOf(R.id.tvId, R.id.tvClientName, R.id.tvRoomNo, R.id.tvFloorNo, R.id.tvBuildingNo).map { rowText(r, it) } }
        )
        assertShowsQr(keys, "ZL000002", "G1")
    }

    @Test
    fun aBookingWithoutAKeySaysSo() {
        val keys = fromDrawer(R.string.qr_key)
        // This booking has no key, so the app shows a toast and opens no dialog.
        tap(row(keys, R.id.tvId, "ZL000003"), R.id.tvShowKey)
        assertEquals("Key not available.", toast())
        assertEquals(null, dialog())
    }

    // ---- front-desk bookings --------------------------------------------------------------------

    @Test
    fun offlineBookingsListsTheFrontDeskBookings() {
        val offline = fromDrawer(R.string.offline_bookings)
        // Dates are read from the backend rows and expected verbatim after their labels.
        val fd = backend.table("manual_bookings")
        assertEquals(
            listOf(
                listOf("FD000001", "Harbour View Hotel", "Status : Checked In", "Check-in : ${fd[0].get("user_check_in").asString}",
                    "Check-out : ${fd[0].get("user_check_out").asString}", "Booking Date : ${fd[0].get("booking_date").asString}",
                    "Room No. : 103", "Type : Deluxe Room"),
                listOf("FD000002", "Maple Grove Inn", "Status : Pending", "Check-in : ${fd[1].get("user_check_in").asString}",
                    "Check-out : ${fd[1].get("user_check_out").asString}", "Booking Date : ${fd[1].get("booking_date").asString}",
                    "Room No. : T1", "Type : Twin Room")
            ),
            list(offline).map { r ->
                listOf(R.id.tvId, R.id.tvHotelName, R.id.tvStatus, R.id.tvCheckInDateTime, R.id.tvCheckOutDateTime,
                    R.id.tvBookingDate, R.id.tvRoomNo, R.id.tvRoomType).map { rowText(r, it) }
            }
        )
    }

    @Test
    fun aFrontDeskBookingsPageThatFailsOrFindsNoNetworkIsAskedForAgainAndABookingWithoutRoomsShowsNA() {
        val template = backend.table("manual_bookings")[1]
        // Nine copies with an empty room_ids array make eleven bookings, and each copy shows N/A
        // as its room number.
        repeat(9) { i -> backend.table("manual_bookings").add(template.deepCopy().apply { addProperty("id", "${10 + i}"); add("room_ids", JsonArray()) }) }
        // The first page and the retried page must add up to eleven rows.
        val list = nextPageFailsThenLoads(fromDrawer(R.string.offline_bookings), "booking/user_manual_booking_history", 11)
        assertEquals(9, rows(list).count { rowText(it, R.id.tvRoomNo) == "Room No. : N/A" })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun offlineQrKeysListsTheFrontDeskKeysAndShowsOne() {
        val keys = fromDrawer(R.string.qr_key_offline)
        // There is one row per room, so reservation FD000002 appears twice, once for T1 and once
        // for T2.
        assertEquals(listOf("FD000001 103", "FD000002 T1", "FD000002 T2"),
            list(keys).map { rowText(it, R.id.tvId) + " " + rowText(it, R.id.tvRoomNo).removePrefix("Room No. : ") })
        assertEquals("Harbour View Hotel", rowText(list(keys)[0], R.id.tvClientName))
        // Shows the second room's key, which the match by room picks out.
        assertShowsQr(keys, "FD000002", "T2")
    }

    // ---- chat -----------------------------------------------------------------------------------

    private fun bubbles(chat: Activity) = list(chat, R.id.rvChat).map { r ->
        if (r.findViewById<View>(R.id.llSender).visibility == View.VISIBLE) "right: " + rowText(r, R.id.tv_rightMessage)
        else "left: " + rowText(r, R.id.tv_leftMessage)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myChatsListsTheConversationAndARowOpensIt() {
        val chats = fromDrawer(R.string.my_chats)
        val seeded = backend.table("messages")
        // The two seeded messages form one conversation, so single() fails if the list shows more
        // than one row.
        val row = list(chats, R.id.rvChat).single()
        assertEquals("Harbour View Hotel", rowText(row, R.id.tvName))
        assertEquals(seeded[1].get("message").asString, rowText(row, R.id.tvLastMessage))
        // the photo shown is the stand-in's picture of the hotel (a solid colour)
        val picture = java.net.URL(backend.baseUrl().replace("api/v1/", "static/harbour_view.png")).readBytes()
        val colour = BitmapFactory.decodeByteArray(picture, 0, picture.size).getPixel(0, 0)
        val photo = row.findViewById<ImageView>(R.id.ivImage)
        // Glide loads and decodes on other threads, so the test polls until the photo's centre
        // pixel has that colour.
        waitFor("the hotel photo") { (photo.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == colour }

        row.performClick()
        val chat = follow(chats)
        assertEquals("Harbour View Hotel", text(chat, R.id.tvName))
        // The user's message sits on the right and the hotel's reply on the left.
        assertEquals(listOf("right: " + seeded[0].get("message").asString, "left: " + seeded[1].get("message").asString), bubbles(chat))
    }

    @Test
    fun myChatsShowsYesterdayOnlyForTheDayBeforeTodayAndElseTheDate() {
        signIn()
        // Each pair is (months, days) from now: only (0, -1) is yesterday, while (-1, 0) and (-1,
        // -1) must show a date, so a check on the day number alone would fail.
        for ((month, day) in listOf(0 to -1, -1 to 0, -1 to -1)) {
            val sent = Calendar.getInstance().apply { add(Calendar.MONTH, month); add(Calendar.DATE, day) }.timeInMillis / 1000
            // Every seeded message gets the same timestamp, so the single row's time reflects it.
            backend.table("messages").forEach { it.addProperty("timestamp", sent) }
            // A new MyChatActivity is started for each timestamp, so the row is bound from the
            // updated table.
            val shown = rowText(list(start(MyChatActivity::class.java), R.id.rvChat).single(), R.id.tvTime)
            assertEquals(if (month == 0) "Yesterday" else SimpleDateFormat("dd/MM/yyyy").format(Date(sent * 1000)), shown)
        }
    }

    @Test
    fun myChatsShowsTheTimeOfAMessageOfTodayWhereTheDateDiffersFromGmt() {
        val zone = TimeZone.getDefault()
        // Picks a zone whose local date differs from GMT's now: before noon GMT, Etc/GMT+12 is
        // twelve hours behind (09:00 GMT is 21:00 the day before); otherwise Etc/GMT-14 is
        // fourteen hours ahead, a day later.
        val gmtHour = Calendar.getInstance(TimeZone.getTimeZone("GMT"))[Calendar.HOUR_OF_DAY]
        TimeZone.setDefault(TimeZone.getTimeZone(if (gmtHour < 12) "Etc/GMT+12" else "Etc/GMT-14"))
        // The default zone is shared by the whole JVM, so the finally block restores it even when
        // an assertion fails.
        try {
            signIn()
            // A message sent a minute ago counts as today in the local zone, so its time of day is
            // shown instead of a date.
            val sent = System.currentTimeMillis() / 1000 - 60
            backend.table("messages").forEach { it.addProperty("timestamp", sent) }
            val shown = rowText(list(start(MyChatActivity::class.java), R.id.rvChat).single(), R.id.tvTime)
            assertEquals(SimpleDateFormat("h:mm aa").format(Date(sent * 1000)), shown)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun sendingAMessageShowsItAtOnceAndTheStandInKeepsIt() {
        val chats = fromDrawer(R.string.my_chats)
        list(chats, R.id.rvChat).single().performClick()
        val opened = shadowOf(chats).peekNextStartedActivity()
        val chat = follow(chats)
        // Blank input is not sent, and the two seeded bubbles stay alone.
        type(chat, R.id.et_typeAMessage, "   ")
        click(chat, R.id.iv_send)
        assertEquals(2, bubbles(chat).size)

        type(chat, R.id.et_typeAMessage, " Arriving at 9 PM ")
        // Clicked without settle, so the new bubble is checked before the send request completes.
        chat.findViewById<View>(R.id.iv_send).performClick()
        assertEquals("right: Arriving at 9 PM", bubbles(chat).last()) // before the reply
        assertEquals("", text(chat, R.id.et_typeAMessage))
        settle()
        val sent = backend.table("messages").last()
        // The stored message is trimmed and is sent by user 1 to the chat's counterpart 2.
        assertEquals(listOf("1", "2", "user", "Arriving at 9 PM"),
            listOf("user_id", "counterpart_id", "sender", "message").map { sent.get(it).asString })
        assertEquals(3, backend.table("messages").size)

        // Reopening the chat with the same intent loads the conversation again, now with the sent
        // message.
        assertEquals("right: Arriving at 9 PM", bubbles(start(ChatActivity::class.java, Intent(opened))).last())
        val row = list(start(MyChatActivity::class.java), R.id.rvChat).single()
        assertEquals("Arriving at 9 PM", rowText(row, R.id.tvLastMessage))
        // The list shows the new message's time of day, formatted from its stored timestamp in
        // seconds.
        assertEquals(SimpleDateFormat("h:mm aa").format(Date(sent.get("timestamp").asLong * 1000)), rowText(row, R.id.tvTime))
    }

    @Test
    fun aMessageNotSentLeavesTheListForTheInputAndAHiddenChatIsNotVisible() {
        signIn()
        // Built through Robolectric directly instead of start, to keep the controller for the
        // pause and resume below.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("sender_id", "2")).setup()
        settle()
        // Each fault value is set on the send path, while null takes the network away instead.
        for (fault in listOf(0, 500, null)) {
            if (fault == null) offline(true) else backend.fault("message/send_messages", fault)
            type(screen.get(), R.id.et_typeAMessage, "Late check-out?")
            click(screen.get(), R.id.iv_send)
            // After each failure the bubble count stays at 2 and the typed text is kept for
            // another try.
            assertEquals(listOf("2", "Late check-out?"), listOf(bubbles(screen.get()).size.toString(), text(screen.get(), R.id.et_typeAMessage)))
            // No network gets its own toast, and both backend faults give the message-not-sent
            // toast.
            assertEquals(app.getString(if (fault == null) R.string.internet_connection_not_available else R.string.message_not_sent), toast())
        }
        // Nothing was stored, and the backend still holds only the two seeded messages.
        assertEquals(2, backend.table("messages").size)
        // AppController.isChatActivityVisible follows the chat screen's pause and resume.
        screen.pause()
        assertFalse(AppController.isChatActivityVisible)
        screen.resume()
        assertTrue(AppController.isChatActivityVisible)
    }

    @Test
    fun helpAndSupportDialsTheNumberAndOpensTheSupportChat() {
        val help = fromDrawer(R.string.help_support)
        assertEquals("5550111", text(help, R.id.tvNumber))
        click(help, R.id.tvNumber)
        val dial = shadowOf(help).nextStartedActivity
        // The number is opened with ACTION_DIAL and a tel: URI, which fills the dialler without
        // placing a call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550111", dial.data.toString())

        click(help, R.id.card3)
        val chat = follow(help)
        assertEquals("Support", text(chat, R.id.tvName))
        type(chat, R.id.et_typeAMessage, "My key does not work")
        click(chat, R.id.iv_send)
        // The support chat sends to counterpart 1, while the hotel chat sends to 2.
        assertEquals("1", backend.table("messages").last().get("counterpart_id").asString)
    }

    // ---- notifications, referral, guide ---------------------------------------------------------

    @Test
    fun notificationsListTheStandInsNotificationsNewestFirst() {
        val screen = fromDrawer(R.string.notifications)
        // Only the signed-in user's notifications are expected, newest created first.
        val expected = backend.table("notifications").filter { it.get("user_id").asString == "1" }
            .sortedByDescending { it.get("created").asLong }.map { it.get("notification").asString }
        // Guards against an empty expectation, which would also match an empty list.
        assertEquals(2, expected.size)
        val rows = list(screen)
        assertEquals(expected, rows.map { rowText(it, R.id.tvNotification) })
        assertTrue(rows.all { rowText(it, R.id.tvTitle) == "Demo" && rowText(it, R.id.tvDate).isNotEmpty() })
    }

    @Test
    fun referAndEarnShowsTheCodeAndSharesIt() {
        val refer = fromDrawer(R.string.refer_a_friend)
        // The promo code comes from the user's referral field.
        assertEquals(user().get("referral").asString, text(refer, R.id.tvPromoCode))
        assertEquals("Share your promo code with friends and earn up to $10 on each referral. " +
            "This amount is credited into your wallet after registration.", text(refer, R.id.tvPromo))
        click(refer, R.id.tvShare)
        val chooser = shadowOf(refer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the ACTION_SEND intent as EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Sign up using my referral code ALEX10 on the Zenlafen app."))
    }

    @Test
    fun userGuideShowsTheStandInsText() {
        val guide = fromDrawer(R.string.user_guide)
        // The guide text is the config table's user_guide field, shown unchanged.
        assertEquals(backend.table("config")[0].get("user_guide").asString, text(guide, R.id.tvData))
    }

    // ---- drawer and home ------------------------------------------------------------------------

    @Test
    fun everyDrawerItemOpensItsScreen() {
        // linkedMapOf keeps insertion order, which must match the drawer's row order.
        val screens = linkedMapOf(
            R.string.search_here to HotelsListingActivity::class.java, R.string.favourite_hotels to FavouriteHotelsActivity::class.java,
            R.string.my_coupon to MyCouponsActivity::class.java, R.string.my_bookings to MyBookingsActivity::class.java,
            R.string.package_bookings to PackageBookingsActivity::class.java, R.string.offline_bookings to OfflineBookingsActivity::class.java,
            R.string.my_wallet to MyWalletActivity::class.java, R.string.my_chats to MyChatActivity::class.java,
            R.string.qr_key to QrKeysActivity::class.java, R.string.qr_key_offline to OfflineQrKeyActivity::class.java,
            R.string.notifications to NotificationActivity::class.java, R.string.refer_a_friend to ReferAndEarnActivity::class.java,
            R.string.user_guide to UserGuideActivity::class.java, R.string.help_support to HelpAndSupportActivity::class.java
        )
        val main = home()
        click(main, R.id.ivDrawer)
        assertTrue(settleDrawer(main).isDrawerOpen(Gravity.START))
        // The drawer lists the fourteen screens and then SOS and logout, which this loop does not
        // open.
        assertEquals((screens.keys + R.string.sos + R.string.logout).map { main.getString(it) },
            list(main).map { rowText(it, R.id.tvProfile) })
        for ((label, screen) in screens) {
            // fromDrawer opens the drawer again before each tap.
            val opened = fromDrawer(main, label)
            assertEquals(main.getString(label), screen, opened.javaClass)
            // The opened screen must not finish itself at once.
            assertFalse(opened.isFinishing)
        }
    }

    @Test
    fun myCouponsListsTheStandInsCoupons() {
        val coupons = fromDrawer(R.string.my_coupon)
        val rows = list(coupons)
        // Coupons are shown in the backend's order, each with its code.
        assertEquals(listOf("WELCOME10", "HARBOUR20", "MAPLE15", "SEASIDE25", "BIGSTAY100").map { "Coupon Code : $it" },
            rows.map { rowText(it, R.id.tvExpireVal) })
        val welcome = backend.table("coupons")[0]
        assertEquals(welcome.get("title").asString, rowText(rows[0], R.id.tvTitle))
        assertEquals(welcome.get("description").asString, rowText(rows[0], R.id.tvDesc))
        assertEquals("Expire on : " + welcome.get("expiration_date").asString, rowText(rows[0], R.id.tvExpire))
        // Apply is hidden on every row of this list.
        assertTrue(rows.all { it.findViewById<View>(R.id.tvApply).visibility == View.GONE })
    }

    @Test
    fun sosShowsTheStoredNumbersAndDialsOne() {
        val main = home()
        drawerItem(main, R.string.sos).performClick()
        val sos = dialog()!!
        // The third number is empty, so tapping it shows a toast and keeps the dialog open.
        assertEquals(listOf("5550111", "5550112", ""),
            listOf(R.id.et_sos1, R.id.et_sos2, R.id.et_sos3).map { sos.findViewById<android.widget.TextView>(it).text.toString() })
        sos.findViewById<View>(R.id.et_sos3).performClick()
        assertEquals("SOS number is not available", toast())
        assertTrue(sos.isShowing)
        // A stored number closes the dialog and opens the dialler with it.
        sos.findViewById<View>(R.id.et_sos2).performClick()
        assertFalse(sos.isShowing)
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + user().get("sos2").asString, dial.data.toString())
    }

    @Test
    fun backClosesTheDrawerThenAsksOnceMoreBeforeLeaving() {
        val main = home()
        click(main, R.id.ivDrawer)
        val drawer = settleDrawer(main)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // The first back closes the open drawer and shows no toast.
        main.onBackPressed()
        settleDrawer(main)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals(null, toast())
        // The second back only warns, and the third finishes home.
        main.onBackPressed()
        assertEquals("Please press back again to exit.", toast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
