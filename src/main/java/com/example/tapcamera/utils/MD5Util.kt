package com.example.tapcamera.utils

import java.security.MessageDigest

object MD5Util {
    // 32 lower-case hex digits of the UTF-8 bytes.
    fun toMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
