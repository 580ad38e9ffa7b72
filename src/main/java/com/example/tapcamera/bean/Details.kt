package com.example.tapcamera.bean

/**
 * androidIcon is one picture URL, or "thumb;frame" for a 封面 detail.
 */
data class Details(
    var id: Int?,
    var code: String,
    var name: String,
    var androidIcon: String?,
    var isVip: Boolean?,
)
