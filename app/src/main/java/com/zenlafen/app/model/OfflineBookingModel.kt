/*
 * Holds one booking as ten mutable strings copied from the constructor in init. Unlike
 * BookingModel, booking_date here is a string rather than a Long, and there are no price fields.
 */
package com.zenlafen.app.model

class OfflineBookingModel(
    id : String,
    reservation_id : String,
    hotel_name : String,
    hotel_id : String,
    status : String,
    user_check_in: String,
    user_check_out: String,
    booking_date: String,
    roomNo: String,
    roomType: String,
) {
    var id : String = ""
    var reservation_id : String = ""
    var hotel_name : String = ""
    var hotel_id : String = ""
    var status : String = ""
    var user_check_in: String = ""
    var user_check_out: String = ""
    var booking_date: String = ""
    var roomNo: String = ""
    var roomType: String = ""

    /**
     * Each parameter is copied exactly as given, so empty or malformed dates pass through
     * unchanged.
     */
    init {
        this.id = id
        this.reservation_id = reservation_id
        this.hotel_name = hotel_name
        this.hotel_id = hotel_id
        this.status = status
        this.user_check_in = user_check_in
        this.user_check_out = user_check_out
        this.booking_date = booking_date
        this.roomNo = roomNo
        this.roomType = roomType
    }
}
