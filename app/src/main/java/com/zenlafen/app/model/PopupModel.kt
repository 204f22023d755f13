/*
 * Pairs popup text with an Int id; both fields are mutable.
 */
package com.zenlafen.app.model

class PopupModel(
    var text: String,
    var id: Int
)
