/*
 * Holds one payment history entry; amounts and timestamps stay unparsed Strings.
 */
package com.zenlafen.app.model

class PaymentHistoryModel(
    var amount: String,
    var action: String,
    var closing_balance: String,
    var status: String, var date: String,
    var time: String,
)
