/*
 * Holds one notification as five mutable strings, each set from its constructor argument in init;
 * the empty defaults never survive construction.
 */
package com.zenlafen.app.model

class NotificationModel (
    id : String,
    title : String,
    notification : String,
    notification_type: String,
    date: String
){
    var id : String = ""
    var title : String = ""
    var notification : String = ""
    var notification_type: String = ""
    var date: String = ""

    init {
        this.id = id
        this.title = title
        this.notification = notification
        this.notification_type = notification_type
        this.date = date
    }
}
