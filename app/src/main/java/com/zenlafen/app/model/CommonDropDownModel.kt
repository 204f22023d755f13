package com.zenlafen.app.model

import java.io.Serializable

/**
 * A generic id/name pair; the booking screens use it as a (label, value) row.
 */
class CommonDropDownModel (
    id : String,
    name : String
) : Serializable {
    var id : String = ""
    var name : String = ""

    init {
        this.id = id
        this.name = name
    }
}
