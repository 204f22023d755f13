/*
 * Holds one booking as mutable fields. The constructor arguments are plain parameters rather than
 * properties, so the init block copies each one into its matching var. Callers then read or change
 * state only through those vars.
 */
package com.zenlafen.app.model

class BookingModel (
    id : String,
    reservation_id : String,
    hotel_id : String,
    hotel_name : String,
    location : String,
    price : String,
    total_price : String,
    room_type : String,
    status : String,
    booking_date : Long,
    is_review: Int,
    check_in_date: String,
    check_in_time: String,
    check_out_date: String,
    check_out_time: String,
) {
    var id : String = ""
    var reservation_id : String = ""
    var hotel_id : String = ""
    var hotel_name : String = ""
    var location : String = ""
    /**
     * Prices stay strings; nothing in this class parses or checks them.
     */
    var price : String = ""
    var total_price : String = ""
    var room_type : String = ""
    var status : String = ""
    var check_in_date : String = ""
    var check_in_time : String = ""
    var check_out_date : String = ""
    var check_out_time : String = ""
    /**
     * This has no initializer, so the init block must assign it before construction ends; the same
     * holds for is_review.
     */
    var booking_date : Long
    var is_review : Int

    init {
        this.id = id
        this.reservation_id = reservation_id
        this.hotel_id = hotel_id
        this.hotel_name = hotel_name
        this.location = location
        this.price = price
        this.total_price = total_price
        this.room_type = room_type
        this.status = status
        this.booking_date = booking_date
        this.is_review = is_review
        this.check_in_date = check_in_date
        this.check_in_time = check_in_time
        this.check_out_date = check_out_date
        this.check_out_time = check_out_time
    }
}
