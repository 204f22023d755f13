/*
 * Holds one chat-list entry. The init block copies each constructor argument into its mutable var,
 * so the declared defaults are always overwritten.
 */
package com.zenlafen.app.model

class MyChatModel (
    image : String,
    name : String,
    message_user_id : String,
    last_message : String,
    timestamp : Long,
    is_read : Int,
    date_time: String
) {
    var image : String = ""
    var name : String = ""
    var message_user_id : String = ""
    var last_message : String = ""
    /**
     * This has no initializer, so init must assign it; date_time is kept separately as a string.
     */
    var timestamp : Long
    var is_read = 0
    var date_time : String = ""
    init {
        this.image = image
        this.name = name
        this.message_user_id = message_user_id
        this.last_message = last_message
        this.timestamp = timestamp
        this.is_read = is_read
        this.date_time = date_time
    }
}
