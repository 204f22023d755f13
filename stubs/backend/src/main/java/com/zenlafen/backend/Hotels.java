// Stand-in for the app's REST backend (the real server can't be had):
// hotels, favourites, room booking (partial + confirm), coupons, booking history, reviews and room keys.
package com.zenlafen.backend;

import static com.zenlafen.backend.Store.copy;
import static com.zenlafen.backend.Store.d;
import static com.zenlafen.backend.Store.money;
import static com.zenlafen.backend.Store.obj;
import static com.zenlafen.backend.Store.ok;
import static com.zenlafen.backend.Store.round2;
import static com.zenlafen.backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenlafen.backend.Store.Fail;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Hotels {
    /** Statuses of bookings that no longer hold their rooms. */
    private static final Set<String> RELEASED = Set.of("Cancelled", "Cancelled by Master");
    private static final int PARTIAL_MINUTES = 30;
    private final Store st;

    Hotels(Store st) {
        this.st = st;
    }

    // ---- hotels and favourites -----------------------------------------------------------------

    JsonObject listing(Request r) {
        String uid = r.str("user_id"), query = r.str("business_name").toLowerCase(Locale.ROOT);
        LocalDate from = Store.parseDay(r.str("date_from"));
        if (from == null) from = Store.today();
        LocalDate to = Store.parseDay(r.str("date_to"));
        if (to == null || !to.isAfter(from)) to = from.plusDays(1);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject h : st.table("hotels")) {
            if (s(h, "business_name").toLowerCase(Locale.ROOT).contains(query)) rows.add(hotelRow(h, uid));
        }
        String empty = query.isEmpty() ? "No hotels found" : "No hotels found for \"" + r.str("business_name") + "\"";
        JsonObject reply = Backend.page(r, rows, empty, "Hotels");
        reply.addProperty("date_from", Store.DAY.format(from));
        reply.addProperty("date_to", Store.DAY.format(to));
        return reply;
    }

    /** A hotel as the listing and favourites show it, priced by its cheapest room type. */
    private JsonObject hotelRow(JsonObject h, String uid) {
        JsonObject cheapest = null;
        for (JsonObject t : roomTypes(s(h, "id"))) {
            if (cheapest == null || d(t, "discount_price") < d(cheapest, "discount_price")) cheapest = t;
        }
        return obj("id", s(h, "id"), "business_name", s(h, "business_name"), "name", s(h, "business_name"),
                "location", s(h, "location"), "price", cheapest == null ? "" : money(d(cheapest, "price")),
                "discount_price", cheapest == null ? "" : money(d(cheapest, "discount_price")),
                "image", st.picture(Store.firstImage(h)), "is_favourite", favourite(uid, s(h, "id")) == null ? 0 : 1,
                "inn_type", s(h, "inn_type"), "ratings", s(h, "ratings"));
    }

    private List<JsonObject> roomTypes(String hotelId) {
        return st.rows("room_types", t -> s(t, "hotel_id").equals(hotelId));
    }

    private JsonObject favourite(String uid, String hotelId) {
        for (JsonObject f : st.table("favourites")) {
            if (s(f, "user_id").equals(uid) && s(f, "hotel_id").equals(hotelId)) return f;
        }
        return null;
    }

    JsonObject addRemoveFavourite(Request r) {
        String uid = s(st.user(r), "id"), hotelId = s(st.hotel(r.str("hotel_id")), "id");
        JsonObject f = favourite(uid, hotelId);
        if (f != null) {
            st.table("favourites").remove(f);
            return ok("Removed from favourites", obj("is_favourite", 0));
        }
        st.insert("favourites", obj("user_id", uid, "hotel_id", hotelId, "created", Store.now()));
        return ok("Added to favourites", obj("is_favourite", 1));
    }

    JsonObject favouriteHotels(Request r) {
        String uid = s(st.user(r), "id");
        List<JsonObject> favs = st.rows("favourites", f -> s(f, "user_id").equals(uid));
        Store.newestFirst(favs, "created");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : favs) {
            JsonObject h = st.find("hotels", s(f, "hotel_id"));
            if (h != null) rows.add(hotelRow(h, uid));
        }
        return Backend.page(r, rows, "No favourite hotels found", "Favourite hotels");
    }

    JsonObject hotelDetails(Request r) {
        JsonObject h = st.hotel(r.str("hotel_id"));
        LocalDate from = Store.parseDay(r.str("date_from")), to = Store.parseDay(r.str("date_to"));
        JsonObject o = copy(obj("name", s(h, "business_name"), "image", st.picture(Store.firstImage(h))), h, "id",
                "business_name", "location", "inn_type", "bio_description", "check_in_time", "check_out_time",
                "latitude", "longitude", "ratings");
        o.add("amenities", h.has("amenities") ? h.get("amenities").deepCopy() : new JsonArray());
        JsonArray images = new JsonArray();
        if (h.has("images")) for (JsonElement e : h.getAsJsonArray("images")) images.add(st.picture(e.getAsString()));
        o.add("hotel_images", images);
        JsonArray types = new JsonArray();
        for (JsonObject t : roomTypes(s(h, "id"))) {
            JsonObject rt = obj("id", s(t, "id"), "room_type", s(t, "room_type"), "price", money(d(t, "price")),
                    "discount_price", money(d(t, "discount_price")), "incidental_amount", money(d(t, "incidental_amount")));
            if (from != null && to != null && to.isAfter(from)) rt.addProperty("available_rooms", freeRooms(t, from, to).size());
            types.add(rt);
        }
        o.add("room_types", types);
        return ok("Hotel details", o);
    }

    // ---- booking a room ------------------------------------------------------------------------

    /** Rooms of the type that no live hotel or front-desk booking holds for any night in [in, out). */
    private List<JsonObject> freeRooms(JsonObject type, LocalDate in, LocalDate out) {
        List<JsonObject> free = new ArrayList<>();
        for (JsonObject room : st.rows("rooms", x -> s(x, "room_type_id").equals(s(type, "id")))) {
            if (!held(room, "bookings", "check_in_date", "check_out_date", in, out)
                    && !held(room, "manual_bookings", "user_check_in", "user_check_out", in, out)) free.add(room);
        }
        return free;
    }

    private boolean held(JsonObject room, String table, String inKey, String outKey, LocalDate in, LocalDate out) {
        for (JsonObject b : st.table(table)) {
            if (RELEASED.contains(s(b, "status")) || !roomIds(b).contains(s(room, "id"))) continue;
            LocalDate bIn = Store.parseDay(s(b, inKey)), bOut = Store.parseDay(s(b, outKey));
            if (bIn != null && bOut != null && bIn.isBefore(out) && in.isBefore(bOut)) return true;
        }
        return false;
    }

    private static List<String> roomIds(JsonObject booking) {
        List<String> ids = new ArrayList<>();
        JsonArray a = booking.getAsJsonArray("room_ids");
        if (a != null) for (JsonElement e : a) ids.add(e.getAsString());
        return ids;
    }

    /** Checks the request, prices it on the server and keeps it as an unpaid "partial" booking. */
    JsonObject partialBookHotel(Request r) {
        JsonObject u = st.user(r);
        JsonObject h = st.hotel(r.str("hotel_id"));
        JsonObject type = st.find("room_types", r.str("room_type"));
        if (type == null || !s(type, "hotel_id").equals(s(h, "id"))) throw new Fail("Please select a room type");
        LocalDate in = Store.parseDay(r.str("hotel_check_in")), out = Store.parseDay(r.str("hotel_check_out"));
        if (in == null || out == null) throw new Fail("Please select valid check-in and check-out dates");
        if (in.isBefore(Store.today())) throw new Fail("Check-in date cannot be in the past");
        if (!out.isAfter(in)) throw new Fail("Check-out date must be after check-in date");
        int rooms = r.integer("total_room", 0), adults = r.integer("adult_count", 0);
        if (rooms < 1) throw new Fail("Please select at least one room");
        if (adults < 1) throw new Fail("Please add at least one adult");
        if (r.str("guest_name").isEmpty()) throw new Fail("Please enter the guest name");
        int free = freeRooms(type, in, out).size();
        if (free < rooms) {
            throw new Fail(free == 0 ? "No rooms of this type are available for these dates"
                    : "Only " + free + " room(s) of this type are available for these dates");
        }
        long nights = ChronoUnit.DAYS.between(in, out);
        double roomPrice = d(type, "discount_price");
        Request.Upload photo = r.file("guest_image");
        JsonObject p = st.insert("partials", obj("user_id", s(u, "id"), "hotel_id", s(h, "id"),
                "room_type_id", s(type, "id"), "hotel_check_in", Store.DAY.format(in), "hotel_check_out", Store.DAY.format(out),
                "nights", nights, "guest_name", r.str("guest_name"), "guest_email", r.str("guest_email"),
                "guest_address", r.str("guest_address"), "request", r.str("request"), "total_room", rooms,
                "adult_count", adults, "child_count", Math.max(0, r.integer("child_count", 0)),
                "room_price", money(roomPrice), "total_price", money(round2(nights * roomPrice * rooms)),
                "incidental_amount", (int) d(type, "incidental_amount") * rooms,
                "guest_image", photo == null ? "" : st.saveUpload("guest_" + s(u, "id"), photo), "created", Store.now()));
        JsonObject data = p.deepCopy();
        data.addProperty("room_type", s(type, "id"));
        data.addProperty("room_type_name", s(type, "room_type"));
        data.addProperty("hotel_name", s(h, "business_name"));
        data.addProperty("guest_image", st.url(s(p, "guest_image")));
        return ok("Please complete the payment to confirm your booking", data);
    }

    /** Pays a partial booking from the wallet (less a coupon) and turns it into a booking with rooms. */
    JsonObject confirmBookHotel(Request r) {
        JsonObject u = st.user(r);
        JsonObject p = st.find("partials", r.str("partial_id"));
        if (p == null || !s(p, "user_id").equals(s(u, "id"))) throw new Fail("Booking not found, please book again");
        if (Store.now() - d(p, "created") > PARTIAL_MINUTES * 60) {
            st.table("partials").remove(p);
            throw new Fail("Your booking session has expired, please book again");
        }
        JsonObject h = st.hotel(s(p, "hotel_id"));
        LocalDate in = Store.parseDay(s(p, "hotel_check_in")), out = Store.parseDay(s(p, "hotel_check_out"));
        int rooms = (int) d(p, "total_room");
        List<JsonObject> free = freeRooms(st.find("room_types", s(p, "room_type_id")), in, out);
        if (free.size() < rooms) throw new Fail("The selected rooms are no longer available for these dates");
        double total = d(p, "total_price"), discount = 0;
        JsonObject coupon = null;
        if (!r.str("coupon_code").isEmpty()) {
            coupon = checkCoupon(u, r.str("coupon_code"), s(h, "id"), total);
            discount = couponAmount(coupon, total);
        }
        double payable = round2(total - discount + d(p, "incidental_amount"));
        if (d(u, "wallet") + 1e-9 < payable) throw new Fail("Insufficient wallet balance");
        st.wallet(u, -payable, "Booking");

        JsonArray ids = new JsonArray();
        for (JsonObject room : free.subList(0, rooms)) ids.add(s(room, "id"));
        JsonObject b = copy(obj("user_id", s(u, "id"), "room_ids", ids, "check_in_date", s(p, "hotel_check_in"),
                "check_out_date", s(p, "hotel_check_out"), "coupon_code", coupon == null ? "" : s(coupon, "coupon_code"),
                "coupon_amount", money(discount), "total_price", money(total - discount), "paid_amount", money(payable),
                "status", "Pending", "booking_date", Store.now(), "is_review", 0), p, "hotel_id", "room_type_id",
                "guest_name", "guest_email", "guest_address", "request", "guest_image", "total_room", "adult_count",
                "child_count", "room_price", "incidental_amount");
        b = st.insert("bookings", b);
        String reservation = String.format("ZL%06d", Integer.parseInt(s(b, "id")));
        b.addProperty("reservation_id", reservation);
        if (coupon != null) {
            st.insert("coupon_uses", obj("coupon_id", s(coupon, "id"), "user_id", s(u, "id"), "booking_id", s(b, "id")));
        }
        st.table("partials").remove(p);
        st.log("BOOKING " + reservation + " user " + s(u, "id") + " hotel " + s(h, "id") + " rooms " + ids);
        st.notify(s(u, "id"), "booking", "Your booking " + reservation + " at " + s(h, "business_name")
                + " from " + s(b, "check_in_date") + " to " + s(b, "check_out_date") + " is confirmed.");
        return ok("Your booking is confirmed. Reservation ID: " + reservation,
                obj("id", s(b, "id"), "reservation_id", reservation, "paid_amount", money(payable)));
    }

    // ---- coupons -------------------------------------------------------------------------------

    private static boolean expired(JsonObject c) {
        LocalDate until = Store.parseDay(s(c, "expiration_date"));
        return until == null || until.isBefore(Store.today());
    }

    private boolean usedUp(JsonObject c, String uid) {
        int limit = (int) d(c, "per_user_limit");
        return limit > 0 && st.rows("coupon_uses", x -> s(x, "coupon_id").equals(s(c, "id"))
                && s(x, "user_id").equals(uid)).size() >= limit;
    }

    JsonObject couponListing(Request r) {
        String uid = r.str("user_id"), hotelId = r.str("hotel_id");
        JsonArray data = new JsonArray();
        for (JsonObject c : st.table("coupons")) {
            boolean forHotel = hotelId.isEmpty() || s(c, "hotel_id").isEmpty() || s(c, "hotel_id").equals(hotelId);
            if (!Store.flag(c, "active") || expired(c) || !forHotel || usedUp(c, uid)) continue;
            data.add(copy(obj("amount", money(d(c, "amount")), "min_amount", money(d(c, "min_amount"))), c,
                    "id", "title", "description", "coupon_code", "type", "hotel_id", "expiration_date"));
        }
        return ok(data.isEmpty() ? "No coupons available" : "Coupons", data);
    }

    JsonObject verifyCoupon(Request r) {
        JsonObject u = st.user(r);
        double amount = r.num("amount");
        if (!(amount > 0)) throw new Fail("Invalid amount");
        JsonObject c = checkCoupon(u, r.str("coupon_code"), r.str("hotel_id"), amount);
        double off = couponAmount(c, amount);
        return ok("Coupon applied", obj("coupon_code", s(c, "coupon_code"), "coupon_amount", off,
                "remaining_amount", round2(amount - off)));
    }

    private JsonObject checkCoupon(JsonObject u, String code, String hotelId, double amount) {
        if (code.isEmpty()) throw new Fail("Please enter a coupon code");
        JsonObject c = null;
        for (JsonObject x : st.table("coupons")) {
            if (Store.flag(x, "active") && s(x, "coupon_code").equalsIgnoreCase(code)) c = x;
        }
        if (c == null) throw new Fail("Invalid coupon code");
        if (expired(c)) throw new Fail("This coupon has expired");
        if (!s(c, "hotel_id").isEmpty() && !s(c, "hotel_id").equals(hotelId)) throw new Fail("This coupon is not valid for this hotel");
        if (amount < d(c, "min_amount")) throw new Fail("Minimum amount for this coupon is $" + money(d(c, "min_amount")));
        if (usedUp(c, s(u, "id"))) throw new Fail("You have already used this coupon");
        return c;
    }

    /** Flat or percent of the amount, never more than the amount. */
    private static double couponAmount(JsonObject c, double amount) {
        double off = s(c, "type").equals("percent") ? amount * d(c, "amount") / 100 : d(c, "amount");
        return round2(Math.min(off, amount));
    }

    // ---- booking history, details, cancel, review ----------------------------------------------

    private static String status(JsonObject b) {
        return Store.stayStatus(s(b, "status"), s(b, "check_in_date"), s(b, "check_out_date"));
    }

    private JsonObject userBooking(JsonObject u, String bookingId) {
        JsonObject b = st.find("bookings", bookingId);
        if (b == null || !s(b, "user_id").equals(s(u, "id"))) throw new Fail("Booking not found");
        return b;
    }

    /** A booking as both the history list and the details screen read it. */
    private JsonObject bookingView(JsonObject b) {
        JsonObject h = st.find("hotels", s(b, "hotel_id")), type = st.find("room_types", s(b, "room_type_id"));
        long booked = (long) d(b, "booking_date");
        JsonObject o = obj("hotel_name", h == null ? "" : s(h, "business_name"), "price", s(b, "room_price"),
                "room_type", type == null ? "" : s(type, "room_type"), "status", status(b), "booking_date", booked,
                "date_timestamp", booked, "is_review", (int) d(b, "is_review"), "total_room", (int) d(b, "total_room"),
                "adult_count", (int) d(b, "adult_count"), "child_count", (int) d(b, "child_count"),
                "incidental_amount", money(d(b, "incidental_amount")), "guest_image", st.url(s(b, "guest_image")));
        copy(o, h == null ? new JsonObject() : h, "location", "check_in_time", "check_out_time");
        return copy(o, b, "id", "reservation_id", "hotel_id", "room_type_id", "check_in_date", "check_out_date",
                "guest_name", "guest_email", "guest_address", "request", "total_price", "coupon_code", "coupon_amount",
                "paid_amount", "room_price");
    }

    JsonObject bookingHistory(Request r) {
        String uid = s(st.user(r), "id");
        List<JsonObject> bookings = st.rows("bookings", b -> s(b, "user_id").equals(uid));
        Store.newestFirst(bookings, "booking_date");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : bookings) rows.add(bookingView(b));
        return Backend.page(r, rows, "No bookings found", "Bookings");
    }

    JsonObject bookingDetails(Request r) {
        return ok("Booking details", bookingView(userBooking(st.user(r), r.str("booking_id"))));
    }

    /** booking/user_booking_action: the app only ever uses it to cancel. */
    JsonObject cancelBooking(Request r) {
        JsonObject u = st.user(r);
        JsonObject b = userBooking(u, r.str("booking_id"));
        String status = status(b);
        if (status.startsWith("Cancelled")) throw new Fail("This booking is already cancelled");
        if (Store.FINAL.contains(status)) throw new Fail("This booking can no longer be cancelled");
        b.addProperty("status", "Cancelled");
        double refund = d(b, "paid_amount");
        if (refund > 0) st.wallet(u, refund, "Refund");
        st.table("coupon_uses").removeIf(x -> s(x, "booking_id").equals(s(b, "id")));
        JsonObject h = st.find("hotels", s(b, "hotel_id"));
        st.notify(s(u, "id"), "cancel", "Your booking " + s(b, "reservation_id") + " at " + (h == null ? "the hotel"
                : s(h, "business_name")) + " has been cancelled. $" + money(refund) + " has been refunded to your wallet.");
        return ok("Your booking has been cancelled. $" + money(refund) + " has been refunded to your wallet.", null);
    }

    JsonObject review(Request r) {
        JsonObject u = st.user(r);
        JsonObject b = userBooking(u, r.str("booking_id"));
        if (!status(b).equals("Check Out")) throw new Fail("You can review a stay only after check-out");
        if (d(b, "is_review") != 0) throw new Fail("You have already reviewed this booking");
        double rating = r.num("store_rating");
        if (!(rating >= 1)) throw new Fail("Please give a rating");
        if (rating > 5) throw new Fail("Please give a rating from 1 to 5");
        st.insert("reviews", obj("user_id", s(u, "id"), "booking_id", s(b, "id"), "hotel_id", s(b, "hotel_id"),
                "rating", rating, "feedback", r.str("store_feedback"), "created", Store.now()));
        b.addProperty("is_review", 1);
        JsonObject h = st.hotel(s(b, "hotel_id"));
        h.addProperty("ratings", st.rating(s(h, "id")));
        st.notify(s(u, "id"), "review", "Thank you for reviewing your stay at " + s(h, "business_name") + ".");
        return ok("Thank you for your feedback", null);
    }

    // ---- room keys and front-desk bookings -----------------------------------------------------

    /** key/get_booked_room_keys: one row per room of the user's bookings that are neither cancelled nor over. */
    JsonObject bookedRoomKeys(Request r) {
        return keys(st.user(r), "bookings", "check_in_date", "check_out_date");
    }

    /** booking/user_manual_bookings: the same for the user's front-desk bookings. */
    JsonObject manualKeys(Request r) {
        return keys(st.user(r), "manual_bookings", "user_check_in", "user_check_out");
    }

    private JsonObject keys(JsonObject u, String table, String inKey, String outKey) {
        JsonArray data = new JsonArray();
        for (JsonObject b : st.rows(table, b -> s(b, "user_id").equals(s(u, "id")))) {
            String status = Store.stayStatus(s(b, "status"), s(b, inKey), s(b, outKey));
            if (RELEASED.contains(status) || status.equals("Check Out")) continue;
            for (String roomId : roomIds(b)) data.add(keyRow(b, roomId));
        }
        return ok(data.isEmpty() ? "No room keys found" : "Room keys", data);
    }

    /** One room of a booking with its key: a QR code of "reservation_id|room_number|card_no" ("" without a card). */
    private JsonObject keyRow(JsonObject b, String roomId) {
        JsonObject room = st.find("rooms", roomId), h = st.find("hotels", s(b, "hotel_id"));
        if (room == null) room = new JsonObject();
        String key = s(b, "reservation_id") + "|" + s(room, "room_number") + "|" + s(room, "card_no");
        return copy(obj("hotel_name", h == null ? "" : s(h, "business_name"), "hotel_id", s(b, "hotel_id"),
                "reservation_id", s(b, "reservation_id"), "room_id", roomId,
                "room_key", s(room, "card_no").isEmpty() ? "" : Pictures.qrBase64(key)),
                room, "room_number", "floor_number", "building_number", "card_no");
    }

    JsonObject manualHistory(Request r) {
        String uid = s(st.user(r), "id");
        List<JsonObject> bookings = st.rows("manual_bookings", b -> s(b, "user_id").equals(uid));
        Store.newestFirst(bookings, "created");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : bookings) {
            JsonObject h = st.find("hotels", s(b, "hotel_id"));
            JsonArray rooms = new JsonArray();
            for (String roomId : roomIds(b)) {
                JsonObject room = st.find("rooms", roomId);
                if (room == null) continue;
                JsonObject type = st.find("room_types", s(room, "room_type_id"));
                rooms.add(copy(obj("room_id", roomId, "room_type", type == null ? "" : s(type, "room_type")),
                        room, "room_number", "floor_number", "building_number"));
            }
            rows.add(copy(obj("hotel_name", h == null ? "" : s(h, "business_name"), "rooms", rooms,
                    "status", Store.stayStatus(s(b, "status"), s(b, "user_check_in"), s(b, "user_check_out"))), b,
                    "id", "reservation_id", "hotel_id", "user_check_in", "user_check_out", "booking_date"));
        }
        return Backend.page(r, rows, "No bookings found", "Bookings");
    }
}
