/*
 * Holds one hotel's details as mutable vars that init fills from the constructor arguments; every
 * field except isFav is a string.
 */
package com.zenlafen.app.model

class HotelModel (
    id : String,
    name : String,
    address : String,
    price : String,
    discount_price : String,
    image : String,
    isFav : Boolean,
    inn_type : String,
    rating : String
) {
    var id : String = ""
    var name : String = ""
    var address : String = ""
    var price : String = ""
    var discount_price : String = ""
    var image : String = ""
    /**
     * Its type is inferred as Boolean from the default false, which init then replaces with the
     * isFav argument.
     */
    var isFav = false
    var inn_type : String = ""
    var rating : String = ""

    init {
        this.id = id
        this.name = name
        this.address = address
        this.price = price
        this.discount_price = discount_price
        this.image = image
        this.isFav = isFav
        this.inn_type = inn_type
        this.rating = rating
    }
}
