/*
 * Room option with String prices; isSelected is its only Boolean field.
 */
package com.zenlafen.app.model

class SelectRoomModel(
    var id: String,
    var name: String,
    var price: String,
    var discount_price: String,
    var incidental_amount: String,
    var isSelected: Boolean

)
