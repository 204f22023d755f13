/*
 * Holds one coupon's fields as mutable strings, each copied from the matching constructor argument
 * in init.
 */
package com.zenlafen.app.model

class CouponModel (
    id : String,
    title : String,
    description : String,
    coupon_code : String,
    amount : String,
    expiration_date : String
) {
    var id : String = ""
    var title : String = ""
    var description : String = ""
    var coupon_code : String = ""
    /**
     * Amount and expiration_date are kept as raw strings and are not parsed here.
     */
    var amount : String = ""
    var expiration_date : String = ""

    init {
        this.id = id
        this.title = title
        this.description = description
        this.coupon_code = coupon_code
        this.amount = amount
        this.expiration_date = expiration_date
    }
}
