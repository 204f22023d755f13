/*
 * Holds a room key record: hotel, room location, reservation and card details, all Strings.
 */
package com.zenlafen.app.model

class QrKeyModel(
    var hotel_name: String,
    var hotel_id: String,
    var room_number: String,
    var room_id: String,
    var floor_number: String,
    var building_number: String,
    var reservation_id: String,
    var card_no: String,
    var room_key: String
)
