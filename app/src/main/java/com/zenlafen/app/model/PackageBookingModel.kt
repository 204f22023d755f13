/*
 * Holds one package booking as mutable fields, each a String, so prices, counts and dates arrive
 * unparsed and callers must convert them.
 */
package com.zenlafen.app.model

class PackageBookingModel(
    var id: String,
    var reservation_id: String,
    var user_name: String,
    var user_id: String,
    var price: String,
    var room_type: String,
    var status: String,
    var holiday_package_id: String,
    var room_type_id: String,
    var day: String,
    var night: String,
    var title: String,
    var members: String,
    var description: String,
    var image: String,
    var check_in_date: String,
    var booking_date: String

)
