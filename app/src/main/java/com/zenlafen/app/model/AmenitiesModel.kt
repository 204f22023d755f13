/*
 * Holds an id, a name and a selection flag as mutable fields, copied from the constructor
 * arguments.
 */
package com.zenlafen.app.model

class AmenitiesModel(id: String, name: String, isSelected: Boolean){
    var id = ""
    var name = ""
    var isSelected : Boolean = false

    init {
        this.id = id
        this.name = name
        this.isSelected = isSelected
    }
}
