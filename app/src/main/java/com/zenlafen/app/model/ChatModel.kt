/*
 * Holds one message with its sender and time, copied from the constructor into mutable vars.
 */
package com.zenlafen.app.model

class ChatModel (
    time: Long,
    message: String,
    send_by: String,
) {
    var message = ""
    var send_by = ""
    var time: Long

    init {
        this.time = time
        this.message = message
        this.send_by = send_by
    }
}
