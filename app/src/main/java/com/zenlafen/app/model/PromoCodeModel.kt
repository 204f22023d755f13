/*
 * Holds one promo code; amount and expiration_date stay unparsed Strings.
 */
package com.zenlafen.app.model

class PromoCodeModel(
    var id: String,
    var title: String,
    var description: String,
    var coupon_code: String,
    var amount: String,
    var expiration_date: String

)
