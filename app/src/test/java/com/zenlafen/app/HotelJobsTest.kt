/*
 * Drives the hotel screens end to end under Robolectric: listing and searching hotels, toggling
 * favourites, the hotel screen with its gallery, map and chat, the guest and stay dialogs, booking
 * a room, promo codes and paying from the wallet. Each test signs in, starts a screen, acts on its
 * views and follows the activities it starts. It then checks both what is shown and the rows left
 * in the backend's tables, such as hotels, favourites, partials and bookings. Booking runs in a
 * fixed order: hotel screen, then Book Now, which holds a partial, then the summary, then payment.
 * The hotel and payment helpers replay that chain so each test can begin at its own step, and
 * activity results are handed back by hand with receiveResult.
 */
package com.zenlafen.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenlafen.app.util.AppController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Listing and searching hotels, favourites, hotel details, booking a room, promo codes, paying. */
class HotelJobsTest : AppTest() {

    // ---- 1. list hotels ----------------------------------------------------------------------

    @Test
    fun homeOpensTheListingWhichShowsEachHotelAndLoadsTheNextPageAtTheEnd() {
        signIn()
        val main = start(MainActivity::class.java)
        // Both entry points, the Book Now button and the drawer's search item, must start the
        // listing. nextStartedActivity takes the intent off Robolectric's queue, so each pass
        // checks the intent its own opener started.
        for (opener in listOf({ click(main, R.id.tvBookNow) }, { drawerItem(main, R.string.search_here).performClick() })) {
            opener()
            assertEquals(HotelsListingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // From here the listing is opened through its hotel tab and followed, so the later
        // assertions run on a live HotelsListingActivity.
        click(main, R.id.tvHotel)
        val listing = follow(main)
        val list = listing.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = screenful(list)
        // The first page holds 10 hotels, the page size that the later paging steps count from.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Harbour View Hotel", rowText(rows[0], R.id.tvHotelName))
        assertEquals("12 Quay Street, Port Ellis", rowText(rows[0], R.id.tvAddress))
        assertEquals("Type : Hotel", rowText(rows[0], R.id.tvType))
        assertEquals(4.5f, rows[0].findViewById<RatingBar>(R.id.ratingBar).rating)
        // A hotel without discount shows only its price with two decimals, unstruck, and hides the
        // second price view.
        assertEquals("$100.00", rowText(rows[0], R.id.tvPrice))
        assertFalse(struck(rows[0]))
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.tvPriceNew).visibility)
        // Seaside Lodge's cheapest room is discounted: 160 struck through beside 140
        assertEquals("$160.00", rowText(rows[2], R.id.tvPrice))
        assertTrue(struck(rows[2]))
        assertEquals("$140.00", rowText(rows[2], R.id.tvPriceNew))
        // Settling alone must not fetch another page; only reaching the end of the list does.
        settle()
        assertEquals(10, list.adapter!!.itemCount)

        // the end of the list asks for the second and last page, and then for nothing more
        for (last in listOf(9, 11)) {
            list.scrollToPosition(last)
            screenful(list)
            settle()
        }
        // Every hotel in the backend table appears once, in table order, which proves both pages
        // were appended without loss or repeats.
        assertEquals(backend.table("hotels").map { it.get("business_name").asString },
            rows(list).map { rowText(it, R.id.tvHotelName) })
        assertEquals(2, backend.log().count { "hotels/listing" in it })
    }

    /**
     * Reads the strike-through bit from the price view's paint flags; the bitwise test keeps any
     * other flags from affecting the result.
     */
    private fun struck(row: View) = row.findViewById<TextView>(R.id.tvPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0

    // ---- 2. search hotels --------------------------------------------------------------------

    @Test
    fun searchByNameAndDatesListsOnlyTheMatchesForThoseDates() {
        val listing = listing()
        // Searches for "maple" with a stay from day(3) to day(5); the match is case-insensitive,
        // as the lowercase filter below expects.
        val searchScreen = search(listing, "maple", day(3), day(5))
        val rows = rows(listing.findViewById(R.id.recyclerView))
        // Expected rows are derived from the backend table itself, so the test keeps holding if
        // seeded hotels change.
        val matches = backend.table("hotels").map { it.get("business_name").asString }.filter { "maple" in it.lowercase() }
        assertEquals(matches, rows.map { rowText(it, R.id.tvHotelName) })
        assertEquals(View.GONE, listing.findViewById<View>(R.id.tvNoRecord).visibility)
        // the hotel opens for the searched stay
        rows[0].performClick()
        val opened = shadowOf(listing).nextStartedActivity
        // The first match is hotel id 3, and the searched dates, not the defaults, travel with it
        // to the hotel screen.
        assertEquals("3", opened.getStringExtra("hotel_id"))
        assertEquals(day(3), opened.getStringExtra("from_date"))
        assertEquals(day(5), opened.getStringExtra("to_date"))
        // The search screen closes itself once it has handed its result back.
        assertTrue(searchScreen.isFinishing)
    }

    /**
     * An empty name with dates lists every hotel; the second page must keep searching with those
     * same dates.
     */
    @Test
    fun theNextPageOfASearchKeepsItsDates() {
        val listing = listing()
        search(listing, "", day(3), day(5))
        val list = listing.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(9)
        screenful(list)
        settle()
        // 12 rows means the second page was added to the first 10 rather than replacing them.
        assertEquals(12, list.adapter!!.itemCount)
        // The last row comes from the second page, so its dates show what the paged request
        // carried.
        rows(list).last().performClick()
        val opened = shadowOf(listing).nextStartedActivity
        assertEquals(listOf(day(3), day(5)), listOf(opened.getStringExtra("from_date"), opened.getStringExtra("to_date")))
    }

    /**
     * The helper's return value is the listing's RecyclerView, which then holds 12 rows after the
     * retried page.
     */
    @Test
    fun aNextPageThatFailsOrFindsNoNetworkIsAskedForAgainAndAnOfflineSearchEmptiesTheList() {
        val listing = listing()
        val list = nextPageFailsThenLoads(listing, "hotels/listing", 12)
        // With the network gone, a new search must clear the old rows rather than leave the
        // previous results shown.
        offline(true)
        search(listing, "maple", day(3), day(5))
        assertEquals(0, rows(list).size)
    }

    /**
     * The empty-state text quotes the searched name inside the backend's message.
     */
    @Test
    fun searchWithoutMatchShowsTheStandInsMessage() {
        val listing = listing()
        search(listing, "Nowhere Inn", day(1), day(2))
        assertEquals(0, listing.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(View.VISIBLE, listing.findViewById<View>(R.id.tvNoRecord).visibility)
        assertEquals("No hotels found for \"Nowhere Inn\"", text(listing, R.id.tvNoRecord))
    }

    /**
     * Signs in before starting the listing so its first page request carries a user.
     */
    private fun listing(): Activity {
        signIn()
        return start(HotelsListingActivity::class.java)
    }

    /** Types a search in SearchActivity, picks the dates and hands its result back to the listing. */
    private fun search(listing: Activity, name: String, from: String, to: String): Activity {
        // Robolectric does not route an activity result by itself, so this helper opens
        // SearchActivity from the listing, fills it, and then passes the search screen's result
        // code and intent to the listing with receiveResult before settling.
        click(listing, R.id.tvHotel)
        val search = follow(listing)
        type(search, R.id.etSearch, name)
        pickDate(search.findViewById(R.id.etFromDate), from)
        pickDate(search.findViewById(R.id.etToDate), to)
        click(search, R.id.btSearch)
        // The request intent is search.intent, the one the listing started, so the listing sees
        // the result as an answer to its own request.
        shadowOf(listing).receiveResult(search.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        settle()
        return search
    }

    // ---- 3. favourites -----------------------------------------------------------------------

    @Test
    fun listingHeartAddsAndRemovesAFavouriteOnTheStandIn() {
        val listing = listing()
        val list = listing.findViewById<RecyclerView>(R.id.recyclerView)
        // Harbour View, the first row, starts without a heart, while Maple Grove is already a
        // favourite in the seed.
        assertEquals(R.drawable.ic_unfav, heart(rows(list)[0]))
        rows(list)[0].findViewById<View>(R.id.ivFav).performClick()   // Harbour View
        settle()
        assertEquals("Added to favourites", toast())
        assertEquals(R.drawable.ic_fav, heart(rows(list)[0]))
        rows(list)[1].findViewById<View>(R.id.ivFav).performClick()   // Maple Grove, the seeded favourite
        settle()
        assertEquals("Removed from favourites", toast())
        assertEquals(R.drawable.ic_unfav, heart(rows(list)[1]))
        // Adding id 2 and removing id 3 leaves only "2" for user 1, so both taps reached the
        // backend and not only the icons.
        assertEquals(listOf("2"), favourites())
    }

    /**
     * The favourites screen opens from the drawer of MainActivity.
     */
    @Test
    fun favouriteHotelsListsTheSavedOnesOpensThemAndItsHeartDropsARowLocally() {
        signIn()
        val main = start(MainActivity::class.java)
        val favs = fromDrawer(main, R.string.favourite_hotels)
        val list = favs.findViewById<RecyclerView>(R.id.recyclerView)
        val row = rows(list).single()
        // On this row the hotel name is read from the view with id tvDiscountPercentage.
        assertEquals("Maple Grove Inn", rowText(row, R.id.tvDiscountPercentage))
        assertEquals("48 Orchard Lane, Millbrook", rowText(row, R.id.tvAddress))
        assertEquals(R.drawable.ic_fav, heart(row))
        // Both the whole row and its Book Now view must open the hotel screen for hotel 3, with
        // AppController.apiFromDate as the start date.
        for (open in listOf(row, row.findViewById(R.id.tvBookNow))) {
            open.performClick()
            val opened = shadowOf(favs).nextStartedActivity
            assertEquals(RoomDetailActivity::class.java.name, opened.component!!.className)
            assertEquals("3", opened.getStringExtra("hotel_id"))
            assertEquals(AppController.apiFromDate, opened.getStringExtra("from_date"))
        }
        // Unlike the listing's heart, this one drops the row from the list and shows the
        // empty-state view.
        row.findViewById<View>(R.id.ivFav).performClick()
        settle()
        assertEquals(0, rows(list).size)
        assertEquals(View.VISIBLE, favs.findViewById<View>(R.id.tvNoRecord).visibility)
        // local only, as the screen's code says: the stand-in keeps the favourite
        assertEquals(listOf("3"), favourites())
    }

    /**
     * With 21 favourites in total, the first scroll reaches the end of page one and asks for page
     * two.
     */
    @Test
    fun aFavouritesPageThatFailsIsAskedForAgainOneWithoutBodyFreesPagingAndARecycledRowLosesTheStrike() {
        val seeded = backend.table("favourites")[0]   // 20 more favourites: pages of 10, 10 and 1
        // Copies get ids 2 to 21, and it % 12 + 2 spreads them over hotel ids 2 to 13.
        repeat(20) { backend.table("favourites").add(seeded.deepCopy().apply { addProperty("id", "${it + 2}"); addProperty("hotel_id", "${it % 12 + 2}") }) }
        signIn()
        val favs = start(FavouriteHotelsActivity::class.java)
        val list = favs.findViewById<RecyclerView>(R.id.recyclerView)
        // Three failures in turn: a fault with status 0, no network, and a 500. After each one the
        // bottom spinner must be hidden, and the fault and network are restored before the next
        // pass.
        for (fail in listOf({ backend.fault("hotels/favourite_hotels", 0) }, { offline(true) }, { backend.fault("hotels/favourite_hotels", 500) })) {
            fail()
            scrollToEnd(list)
            assertEquals(View.GONE, favs.findViewById<View>(R.id.bottomProgress).visibility)
            backend.fault("hotels/favourite_hotels", null)
            offline(false)
        }
        // None of the failed attempts added rows, so the list still holds page one.
        assertEquals(10, list.adapter!!.itemCount)
        scrollToEnd(list)   // paging goes on, to the page after the one without body
        // 11 rows after a successful scroll means paging was not left stuck by the failures above.
        assertEquals(11, list.adapter!!.itemCount)
        // a row bound to a discounted hotel (Lakeside Cabins), then to one without discount (Old Town)
        val adapter = list.adapter!!
        // One holder is bound first to a discounted row and then to one without discount. This
        // checks that binding clears the strike left from the earlier position, as happens when a
        // row is recycled.
        val holder = adapter.createViewHolder(list, 0)
        for (position in 0..1) adapter.bindViewHolder(holder, position)
        assertEquals("Old Town Boutique Hotel", rowText(holder.itemView, R.id.tvDiscountPercentage))
        assertFalse(struck(holder.itemView))
    }

    /**
     * Robolectric's shadow records which drawable resource the heart was built from, so the icon
     * can be compared by resource id.
     */
    private fun heart(row: View) = shadowOf(row.findViewById<ImageView>(R.id.ivFav).drawable).createdFromResId

    /**
     * Favourite hotel ids of user 1, in table order.
     */
    private fun favourites() = backend.table("favourites").filter { it.get("user_id").asString == "1" }.map { it.get("hotel_id").asString }

    // ---- 4. hotel details --------------------------------------------------------------------

    @Test
    fun hotelDetailsShowTheHotelAndTheChosenRoomTypesPrice() {
        val listing = listing()
        // Book Now on Harbour View's row (hotel id 2) opens its hotel screen with the default
        // dates.
        rows(listing.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.tvBookNow).performClick()
        val room = follow(listing)
        // Description and amenities are compared with the backend's own record for hotel 2.
        val hotel = backend.table("hotels").first { it.get("id").asString == "2" }
        assertEquals("Harbour View Hotel", text(room, R.id.tvCoupon))
        assertEquals(hotel.get("bio_description").asString, text(room, R.id.tvDesc))
        assertEquals(hotel.getAsJsonArray("amenities").map { it.asJsonObject.get("name").asString },
            rows(room.findViewById(R.id.recyclerViewAmenities)).map { texts(it).first() })
        assertEquals(3, rows(room.findViewById(R.id.recyclerViewGallery)).size)
        assertEquals("02:00 PM - 11:00 AM", text(room, R.id.tvTime))
        // The default stay is day(0) to day(1), one room for 2 adults, when the listing passes no
        // search dates.
        assertEquals("${day(0)} - ${day(1)}", text(room, R.id.tvDate))
        assertEquals("1 Room", text(room, R.id.tvRoom))
        assertEquals("2 Adults", text(room, R.id.tvGuestTotal))
        val types = rows(room.findViewById(R.id.rvRooms))
        assertEquals(listOf("Type : Deluxe Room", "Type : Standard Room"), types.map { rowText(it, R.id.tvType) })
        assertEquals(View.VISIBLE, types[0].findViewById<View>(R.id.tvSelected).visibility)
        // With Deluxe selected, 150 shows as the old price and 120 as the new one.
        assertEquals("$150.0", text(room, R.id.tvPrice))
        assertEquals("$120.0", text(room, R.id.tvPriceNew))

        // Choosing Standard Room switches the shown new price to 100 and moves the selected marker
        // to that row.
        types[1].findViewById<View>(R.id.tvSelect).performClick()
        assertEquals("$100.0", text(room, R.id.tvPriceNew))
        assertEquals(View.VISIBLE, rows(room.findViewById(R.id.rvRooms))[1].findViewById<View>(R.id.tvSelected).visibility)
        // the booking now holds a Standard Room
        click(room, R.id.tvBookNow)
        // The held booking stores room type 2, so the selection made on screen is the one booked.
        assertEquals("2", backend.table("partials").single().get("room_type_id").asString)
    }

    @Test
    fun aPhotoOpensThePagerOverAllPhotos() {
        // The tapped photo is the second one, yet the full-screen pager receives every image path
        // of the hotel.
        val room = hotel()
        rows(room.findViewById(R.id.recyclerViewGallery))[1].performClick()
        val full = follow(room)
        val pager = full.findViewById<ViewPager>(R.id.viewPager)
        val photos = backend.table("hotels").first { it.get("id").asString == "2" }.getAsJsonArray("images")
        // Each path is the base URL without its "api/v1/" suffix, followed by "static/", the image
        // name and ".png".
        assertEquals(photos.map { "${backend.baseUrl().removeSuffix("api/v1/")}static/${it.asString}.png" },
            full.intent.getSerializableExtra("path"))
        assertEquals(photos.size(), pager.adapter!!.count)
        assertEquals(photos.size(), full.findViewById<TabLayout>(R.id.tablayout).tabCount)
        // Paging through the images must move the selected dot of the tab layout along with the
        // pager.
        for (page in 1 until photos.size()) {
            pager.currentItem = page
            assertEquals(page, full.findViewById<TabLayout>(R.id.tablayout).selectedTabPosition)
        }
    }

    @Test
    fun mapShowsTheHotelsCoordinatesAndChatOpensItsConversation() {
        val room = hotel()
        click(room, R.id.viewMap)
        // The map opens a geo URI made of the hotel's latitude and longitude.
        assertEquals(Uri.parse("geo:51.5033,-0.1196"), shadowOf(room).nextStartedActivity.data)
        click(room, R.id.viewChat)
        val chat = follow(room)
        assertEquals("Harbour View Hotel", text(chat, R.id.tvName))
        val said = backend.table("messages").filter { it.get("counterpart_id").asString == "2" }.map { it.get("message").asString }
        // For each chat row, the first text that matches one of hotel 2's messages is kept, so
        // order and count must both match the table.
        assertEquals(said, rows(chat.findViewById(R.id.rvChat)).map { row -> texts(row).first { it in said } })
    }

    // ---- 5. edit guest and stay --------------------------------------------------------------

    @Test
    fun guestDialogChangesTheGuestAndPhotoThatAreBooked() {
        val room = hotel()
        click(room, R.id.ivEditGuest)
        val guest = dialog()!!
        // These fields are filled through the Dialog.type helper, which sets their text directly.
        guest.type(R.id.etGuestName, "Sam Lee")
        guest.type(R.id.etMobile, "5550199")
        guest.type(R.id.etEmail, "sam@example.com")
        // the photo, picked from the gallery as in the profile
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        guest.findViewById<View>(R.id.etGuestImage).performClick()
        dialogClick(R.id.tv_choose_a_picture)
        // A real 4x4 PNG in the cache dir gives the returned URI a file the screen can read.
        val photo = File(app.cacheDir, "guest.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The gallery intent the screen started is answered with RESULT_OK and the file's URI; the
        // field then shows the file's name.
        shadowOf(room).receiveResult(shadowOf(room).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("guest.png", guest.findViewById<EditText>(R.id.etGuestImage).text.toString())
        guest.findViewById<View>(R.id.tvUpdate).performClick()
        assertFalse(guest.isShowing)
        assertEquals(listOf("Name : Sam Lee", "Mobile no : 5550199", "Email : sam@example.com"), guestLabels(room))

        click(room, R.id.tvBookNow)
        val booked = backend.table("partials").single()
        // The mobile number is read back from the partial's guest_address field.
        assertEquals(listOf("Sam Lee", "sam@example.com", "5550199"),
            listOf("guest_name", "guest_email", "guest_address").map { booked.get(it).asString })
        assertTrue(booked.get("guest_image").asString.isNotEmpty())
    }

    @Test
    fun guestDialogNamesTheEmptyField() {
        val room = hotel()
        click(room, R.id.ivEditGuest)
        val guest = dialog()!!
        for ((field, message) in listOf(R.id.etGuestName to R.string.please_enter_name,
                R.id.etMobile to R.string.please_enter_mobile_number, R.id.etEmail to R.string.please_enter_email)) {
            // A single space must count as empty, so the check trims or tests for blank text.
            guest.type(field, " ")
            guest.findViewById<View>(R.id.tvUpdate).performClick()
            assertEquals(app.getString(message), toast())
            // Filling the field again lets the next pass reach the next field, since the checks
            // run in name, mobile, email order.
            guest.type(field, "x")
        }
        assertTrue(guest.isShowing)
        // After refused updates the dialog stays open and the screen still shows the signed-in
        // guest.
        assertEquals("Name : Alex Morgan", guestLabels(room)[0])
    }

    @Test
    fun stayDialogChangesDatesRoomsAndAdultsThatAreBooked() {
        val room = hotel()
        click(room, R.id.ivEditGuestFare)
        val stay = dialog()!!
        pickDate(stay.findViewById(R.id.etFromDate), day(2))
        pickDate(stay.findViewById(R.id.etToDate), day(5))
        stay.type(R.id.etRooms, "2")
        stay.type(R.id.etAdults, "3")
        stay.findViewById<View>(R.id.tvUpdate).performClick()
        assertFalse(stay.isShowing)
        // The stay runs from day(2) to day(5), which is three nights.
        assertEquals("${day(2)} - ${day(5)}", text(room, R.id.tvDate))
        assertEquals("2 Room", text(room, R.id.tvRoom))
        assertEquals("3 Adults", text(room, R.id.tvGuestTotal))
        // The shown prices scale with rooms: 2 x 150 = 300 and 2 x 120 = 240.
        assertEquals("$300.0", text(room, R.id.tvPrice))
        assertEquals("$240.0", text(room, R.id.tvPriceNew))

        click(room, R.id.tvBookNow)
        val booked = backend.table("partials").single()
        // The booked total also scales with nights: 240 x 3 nights = 720.00.
        assertEquals(listOf(day(2), day(5), "2", "3", "720.00"),
            listOf("hotel_check_in", "hotel_check_out", "total_room", "adult_count", "total_price").map { booked.get(it).asString })
    }

    /**
     * With Standard Room's incidental amount emptied, its select tap must still work.
     */
    @Test
    fun aRoomTypeWithoutIncidentalAmountCanBeChosenAndADiscardedStayKeepsTheBookedDates() {
        val room = hotel()
        (room as RoomDetailActivity).arrayList[1].incidental_amount = ""   // as a reply without it
        rows(room.findViewById(R.id.rvRooms))[1].findViewById<View>(R.id.tvSelect).performClick()
        click(room, R.id.ivEditGuestFare)
        val stay = dialog()!!
        pickDate(stay.findViewById(R.id.etFromDate), day(2))
        pickDate(stay.findViewById(R.id.etToDate), day(5))
        // Discard must throw away the dates picked in the dialog.
        stay.findViewById<View>(R.id.tvDiscard).performClick()
        settle()
        // The hotel screen and the held partial keep day(1) to day(2), the dates passed in by the
        // hotel helper.
        assertEquals("${day(1)} - ${day(2)}", text(room, R.id.tvDate))
        click(room, R.id.tvBookNow)
        assertEquals(listOf(day(1), day(2)), listOf("hotel_check_in", "hotel_check_out").map { backend.table("partials").single().get(it).asString })
    }

    @Test
    fun stayDialogNamesTheEmptyField() {
        val room = hotel()
        click(room, R.id.ivEditGuestFare)
        val stay = dialog()!!
        for ((field, message) in listOf(R.id.etFromDate to R.string.please_select_from_date,
                R.id.etToDate to R.string.please_select_end_date, R.id.etRooms to R.string.please_enter_room,
                R.id.etAdults to R.string.please_enter_adult)) {
            // Each field's current value is saved, cleared to check its message, then put back so
            // that the next field's check can be reached.
            val before = stay.findViewById<EditText>(field).text.toString()
            stay.type(field, "")
            stay.findViewById<View>(R.id.tvUpdate).performClick()
            assertEquals(app.getString(message), toast())
            stay.type(field, before)
        }
        assertTrue(stay.isShowing)
        // Refused updates leave the room count on screen unchanged.
        assertEquals("1 Room", text(room, R.id.tvRoom))
    }

    // ---- 6. book a room ----------------------------------------------------------------------

    @Test
    fun bookNowHoldsTheRoomShowsTheSummaryAndProceedsToPayment() {
        val room = hotel()
        type(room, R.id.etExtraReq, "Late arrival")
        click(room, R.id.tvBookNow)
        val held = backend.table("partials").single()
        // The partial records user 1, hotel 2, the default Deluxe room type 1 and the typed extra
        // request.
        assertEquals(listOf("1", "2", "1", "Late arrival"), listOf("user_id", "hotel_id", "room_type_id", "request").map { held.get(it).asString })

        val summary = follow(room)
        // Summary rows are keyed by their full titles, trailing ": " and "$" included.
        val shown = rows(summary.findViewById(R.id.recyclerView)).associate { rowText(it, R.id.tvTitle) to rowText(it, R.id.tvName) }
        assertEquals("Harbour View Hotel", shown["Hotel Name : "])
        assertEquals("Deluxe Room", shown["Room Type : "])
        assertEquals(day(1), shown["Check in date : "])
        assertEquals("Alex Morgan", shown["Guest Name : "])
        assertEquals("120.00", shown["Total Room Price : $"])
        // The total of 140.0 is the room price of 120 plus the incidental 20 shown on the payment
        // screen.
        assertEquals("140.0", shown["Total amount : $"])
        assertEquals("Late arrival", shown["Extra Request : "])

        click(summary, R.id.btSubmit)
        val pay = follow(summary)
        assertEquals("Room Price : $120.0", text(pay, R.id.tvRoomPrice))
        assertEquals("Incidental Price : $20.0", text(pay, R.id.tvIncidental))
        assertEquals("Total Amount Price : $140.0", text(pay, R.id.tvTotalAmt))
        // The payment screen shows the wallet's starting balance of 500.
        assertEquals("Wallet Amount $500.0", text(pay, R.id.tvWallet))
        assertEquals("Pay $140.0", text(pay, R.id.tvPay))
    }

    // ---- 7. promo code -----------------------------------------------------------------------

    @Test
    fun anAppliedPromoCodeLowersWhatIsPaid() {
        // The wallet is set to exactly 120.00, the amount due once HARBOUR20 is applied, so only
        // the lowered amount can be paid from it.
        user().addProperty("wallet", "120.00")   // just the discounted amount
        val pay = payment()
        click(pay, R.id.tvPromoCode)
        val sheet = dialog()!!
        val offers = rows(sheet.findViewById(R.id.reyclerView))
        // Each offer's label starts with "Coupon Code : ", which is stripped off before comparing.
        assertEquals(listOf("WELCOME10", "HARBOUR20", "BIGSTAY100"), offers.map { rowText(it, R.id.tvExpireVal).removePrefix("Coupon Code : ") })
        offers[1].findViewById<View>(R.id.tvApply).performClick()
        settle()
        assertFalse(sheet.isShowing)
        assertEquals("HARBOUR20 Applied!", text(pay, R.id.tvPromoCode))
        // HARBOUR20 takes 20 off 140, leaving 120.
        assertEquals("Pay $120.0", text(pay, R.id.tvPay))

        payFromWallet(pay)
        val booking = backend.table("bookings").last()
        assertEquals(listOf("HARBOUR20", "120.00"), listOf("coupon_code", "paid_amount").map { booking.get(it).asString })
        // The wallet goes from 120.00 to 0.00, so exactly the lowered amount was charged.
        assertEquals("0.00", user().get("wallet").asString)
    }

    /**
     * Applying BIGSTAY100 to a 140 order is refused by the backend with a minimum-amount message.
     */
    @Test
    fun aRefusedPromoCodeShowsTheStandInsMessage() {
        val pay = payment()
        click(pay, R.id.tvPromoCode)
        val sheet = dialog()!!
        rows(sheet.findViewById(R.id.reyclerView))[2].findViewById<View>(R.id.tvApply).performClick()   // BIGSTAY100
        settle()
        assertEquals("Minimum amount for this coupon is $5000.00", dialogMessage())
        assertTrue(sheet.isShowing)
        // After a refusal the sheet stays open and neither the promo label nor the amount changes.
        assertEquals("Apply Promocode", text(pay, R.id.tvPromoCode))
        assertEquals("Pay $140.0", text(pay, R.id.tvPay))
    }

    @Test
    fun removingThePromoCodeRestoresTheFullAmount() {
        val pay = payment()
        click(pay, R.id.tvPromoCode)
        rows(dialog()!!.findViewById(R.id.reyclerView))[0].findViewById<View>(R.id.tvApply).performClick()   // WELCOME10
        settle()
        // With WELCOME10 the amount drops from 140 to 128.
        assertEquals("Pay $128.0", text(pay, R.id.tvPay))
        // Removing the code restores the label, hides the remove icon and brings the amount back
        // to 140.
        click(pay, R.id.ivRemovePromo)
        assertEquals("Apply Promocode", text(pay, R.id.tvPromoCode))
        assertEquals(View.GONE, pay.findViewById<View>(R.id.ivRemovePromo).visibility)
        assertEquals("Pay $140.0", text(pay, R.id.tvPay))

        payFromWallet(pay)
        val booking = backend.table("bookings").last()
        // The booking then carries an empty coupon code and the full 140.00.
        assertEquals(listOf("", "140.00"), listOf("coupon_code", "paid_amount").map { booking.get(it).asString })
    }

    // ---- 8. pay from the wallet --------------------------------------------------------------

    @Test
    fun payingFromTheWalletConfirmsTheBookingAndChargesTheWallet() {
        val pay = payment()
        payFromWallet(pay)
        val booking = backend.table("bookings").last()
        // A wallet payment creates a booking for user 1 and hotel 2 at 140.00 with status Pending.
        assertEquals(listOf("1", "2", "140.00", "Pending"), listOf("user_id", "hotel_id", "paid_amount", "status").map { booking.get(it).asString })
        assertEquals("Your booking is confirmed. Reservation ID: ZL000004", dialogMessage())
        // The held partial is removed once the booking exists, and the wallet drops from 500 to
        // 360.
        assertTrue(backend.table("partials").isEmpty())
        assertEquals("360.00", user().get("wallet").asString)

        // Confirming the dialog returns to MainActivity, whose bookings list shows the new booking
        // first.
        dialogClick(R.id.tv_yes)
        val home = follow(pay)
        assertTrue(home is MainActivity)
        val newest = rows(fromDrawer(home, R.string.my_bookings).findViewById(R.id.recyclerView))[0]
        assertEquals("ZL000004", rowText(newest, R.id.tvId))
        assertEquals("Harbour View Hotel", rowText(newest, R.id.tvName))
        // The bookings list shows 120.00, the room price without the 20 incidental, while
        // paid_amount is 140.00.
        assertEquals("$120.00", rowText(newest, R.id.tvAmount))
        assertEquals("$360.00", text(fromDrawer(home, R.string.my_wallet), R.id.tvAmount))
    }

    @Test
    fun aShortWalletSendsToTopUpAndTheBalanceIsReloadedOnReturn() {
        // Royal Crown Palace, two nights: 2 x 320 + 20 = 660, more than the 500 in the wallet
        val pay = payment(hotel("13", from = 1, to = 3))
        assertEquals("Pay $660.0", text(pay, R.id.tvPay))
        // With 660 due and 500 in the wallet, Pay offers a top-up instead of paying.
        click(pay, R.id.tvPay)
        assertEquals("Your wallet balance is low. Are you sure you want to add money in your wallet?", dialogMessage())
        dialogClick(R.id.tv_yes)
        val wallet = follow(pay)
        assertTrue(wallet is MyWalletActivity)
        // The wallet screen is told it was opened from payment, and no booking exists yet for
        // hotel 13.
        assertTrue(wallet.intent.getBooleanExtra("fromPayment", false))
        assertTrue(backend.table("bookings").none { it.get("hotel_id").asString == "13" })

        // the top-up itself (card payment) is the wallet's job; the stand-in's balance stands for it
        user().addProperty("wallet", "700.00")
        wallet.onBackPressed()
        // After back is pressed on the wallet screen, its result is handed to the payment screen,
        // which then reloads the balance.
        shadowOf(pay).receiveResult(wallet.intent, shadowOf(wallet).resultCode, shadowOf(wallet).resultIntent)
        settle()
        assertEquals("Wallet Amount $700.0", text(pay, R.id.tvWallet))
        click(pay, R.id.tvPay)
        // With 700 now enough for 660, Pay asks to confirm a wallet payment instead of offering a
        // top-up.
        assertEquals("Are you sure, you want to pay amount from your wallet?", dialogMessage())
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The hotel screen as the listing opens it. */
    private fun hotel(id: String = "2", from: Int = 1, to: Int = 2): Activity {
        // By default this opens hotel 2 for one night, from day(1) to day(2), with the same extras
        // the listing passes.
        signIn()
        return start(RoomDetailActivity::class.java,
            Intent().putExtra("hotel_id", id).putExtra("from_date", day(from)).putExtra("to_date", day(to)))
    }

    /** Book Now on the hotel screen, then Proceed on the summary: the payment screen. */
    private fun payment(room: Activity = hotel()): Activity {
        // Book Now holds the room as a partial before the summary opens, so each call leaves one
        // partial in the backend.
        click(room, R.id.tvBookNow)
        val summary = follow(room)
        click(summary, R.id.btSubmit)
        return follow(summary)
    }

    private fun payFromWallet(pay: Activity) {
        // The confirm message is checked first, so this works only when the wallet covers the
        // amount due.
        click(pay, R.id.tvPay)
        assertEquals("Are you sure, you want to pay amount from your wallet?", dialogMessage())
        dialogClick(R.id.tv_yes)
    }

    /** The guest block's labels (each amenity row has a tvName of its own). */
    private fun guestLabels(room: Activity): List<String> =
        texts(room.findViewById<View>(R.id.ivEditGuest).parent as View)

    /**
     * Sets text directly without typing keys, which is enough for the dialogs' checks that read
     * their fields' text.
     */
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Collects the texts of a view tree depth first in child order. EditText and Button are
     * TextViews, so their texts are included; views of any other kind add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
