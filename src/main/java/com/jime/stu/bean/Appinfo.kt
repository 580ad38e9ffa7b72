package com.jime.stu.bean

import java.io.Serializable

/**
 * stime is a duration in ms; popPage asks for the pay pop page.
 */
data class Appinfo(
    var privateAgree: String,
    var userAgree: String,
    var useHelp: String,
    var unlockurl: String,
    var stime: Long,
    var popPage: Boolean,
) : Serializable
