/*
 * Holds a code, a name and a mutable Details list, all changeable in place.
 */
package com.example.tapcamera.bean

data class Types(
    var typeCode: String,
    var typeName: String,
    var details: MutableList<Details>,
)
