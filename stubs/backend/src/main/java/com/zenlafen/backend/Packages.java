// Stand-in for the app's REST backend (the real server can't be had):
// holiday packages: list, details, booking from the wallet, booking list/details and cancel.
package com.zenlafen.backend;

import static com.zenlafen.backend.Store.copy;
import static com.zenlafen.backend.Store.d;
import static com.zenlafen.backend.Store.money;
import static com.zenlafen.backend.Store.obj;
import static com.zenlafen.backend.Store.ok;
import static com.zenlafen.backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenlafen.backend.Store.Fail;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class Packages {
    private final Store st;

    Packages(Store st) {
        this.st = st;
    }

    private JsonObject pack(String id) {
        JsonObject p = st.find("packages", id);
        if (p == null) throw new Fail("Package not found");
        return p;
    }

    JsonObject list(Request r) {
        JsonArray data = new JsonArray();
        for (JsonObject p : st.table("packages")) {
            data.add(copy(obj("image", st.picture(s(p, "image")), "day", (int) d(p, "day"), "night", (int) d(p, "night"),
                    "price", money(d(p, "price"))), p, "id", "master_id", "title", "location"));
        }
        return ok(data.isEmpty() ? "No holiday packages found" : "Holiday packages", data);
    }

    JsonObject details(Request r) {
        JsonObject p = pack(r.str("holiday_package_id"));
        JsonObject h = st.find("hotels", s(p, "master_id"));
        JsonObject o = obj("hotel_id", s(p, "master_id"), "image", st.picture(s(p, "image")),
                "business_name", h == null ? "" : s(h, "business_name"),
                "location", !s(p, "location").isEmpty() || h == null ? s(p, "location") : s(h, "location"),
                "rating", h == null ? "" : s(h, "ratings"), "price", money(d(p, "price")),
                "day", (int) d(p, "day"), "night", (int) d(p, "night"));
        return ok("Package details", copy(o, p, "id", "master_id", "title", "description", "room_type", "room_type_id", "members"));
    }

    JsonObject subscribe(Request r) {
        JsonObject u = st.user(r);
        JsonObject p = pack(r.str("holiday_package_id"));
        LocalDate in = Store.parseDay(r.str("hotel_check_in"));
        if (in == null) throw new Fail("Please select a valid start date");
        if (in.isBefore(Store.today())) throw new Fail("Start date cannot be in the past");
        double price = d(p, "price");
        if (d(u, "wallet") + 1e-9 < price) throw new Fail("Insufficient wallet balance");
        st.wallet(u, -price, "Package Booking");
        JsonObject b = st.insert("package_bookings", copy(obj("user_id", s(u, "id"), "user_name", s(u, "full_name"),
                "holiday_package_id", s(p, "id"), "master_id", s(p, "master_id"), "hotel_id", s(p, "master_id"),
                "price", money(price), "check_in_date", Store.DAY.format(in), "booking_date", Store.now(), "status", "Pending"),
                p, "title", "description", "image", "day", "night", "members", "room_type", "room_type_id"));
        String reservation = String.format("PK%06d", Integer.parseInt(s(b, "id")));
        b.addProperty("reservation_id", reservation);
        st.log("PACKAGE " + reservation + " user " + s(u, "id") + " package " + s(p, "id"));
        st.notify(s(u, "id"), "package", "Your holiday package \"" + s(p, "title") + "\" (" + reservation
                + ") starting " + s(b, "check_in_date") + " is booked.");
        return ok("Your package is booked. Reservation ID: " + reservation, obj("id", s(b, "id"), "reservation_id", reservation));
    }

    /** A package booking as the list and details read it (booking_date as a digit string). */
    private JsonObject bookingView(JsonObject b) {
        JsonObject o = obj("day", (int) d(b, "day"), "night", (int) d(b, "night"), "image", st.picture(s(b, "image")),
                "booking_date", String.valueOf((long) d(b, "booking_date")), "members", s(b, "members"));
        return copy(o, b, "id", "reservation_id", "user_name", "user_id", "price", "room_type", "status",
                "holiday_package_id", "room_type_id", "master_id", "hotel_id", "title", "description", "check_in_date");
    }

    private JsonObject userBooking(JsonObject u, String id) {
        JsonObject b = st.find("package_bookings", id);
        if (b == null || !s(b, "user_id").equals(s(u, "id"))) throw new Fail("Booking not found");
        return b;
    }

    JsonObject bookingListing(Request r) {
        String uid = s(st.user(r), "id");
        List<JsonObject> bookings = st.rows("package_bookings", b -> s(b, "user_id").equals(uid));
        Store.newestFirst(bookings, "booking_date");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : bookings) rows.add(bookingView(b));
        return Backend.page(r, rows, "No package bookings found", "Package bookings");
    }

    JsonObject bookingDetails(Request r) {
        return ok("Package booking details", bookingView(userBooking(st.user(r), r.str("booking_id"))));
    }

    /** The list sends {"action":"4"}, the details screen {"status":"4"}; both mean cancel. */
    JsonObject cancel(Request r) {
        JsonObject u = st.user(r);
        JsonObject b = userBooking(u, r.str("booking_id"));
        if (!r.str("action").equals("4") && !r.str("status").equals("4")) throw new Fail("Invalid action");
        String status = s(b, "status");
        if (status.startsWith("Cancelled")) throw new Fail("This booking is already cancelled");
        if (Store.FINAL.contains(status)) throw new Fail("This booking can no longer be cancelled");
        b.addProperty("status", "Cancelled");
        double refund = d(b, "price");
        if (refund > 0) st.wallet(u, refund, "Refund");
        st.notify(s(u, "id"), "package", "Your holiday package booking " + s(b, "reservation_id")
                + " has been cancelled. $" + money(refund) + " has been refunded to your wallet.");
        return ok("Your package booking has been cancelled. $" + money(refund) + " has been refunded to your wallet.", null);
    }
}
