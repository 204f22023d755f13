/*
 * Mutable holder for one package listing; every field is a String.
 */
package com.zenlafen.app.model

class PackageModel(
    var id: String,
    var image: String,
    var day: String,
    var night: String,
    var price: String,
    var master_id: String,
    var title: String

)
