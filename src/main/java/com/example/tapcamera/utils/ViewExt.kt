/*
 * Throttles View clicks: the delay and the last tap time are kept in view tags, and the listener
 * set by clickNoDouble asks clickEnable before it runs the block.
 */
package com.example.tapcamera.utils

import android.view.View

/**
 * 防重复点击事件 默认600毫秒
 */
fun <T : View> T.clickNoDouble(time: Long = 600, block: (T) -> Unit) {
    triggerDelay = time
    setOnClickListener {
        if (clickEnable()) {
            block(it as T)
        }
    }
}

private var <T : View> T.triggerLastTime: Long
    get() = if (getTag(1123460103) != null) getTag(1123460103) as Long else -601
    set(value) {
        setTag(1123460103, value)
    }


private var <T : View> T.triggerDelay: Long
    get() = if (getTag(1123461123) != null) getTag(1123461123) as Long else 600
    set(value) {
        setTag(1123461123, value)
    }


private fun <T : View> T.clickEnable(): Boolean {
    val currentTime = System.currentTimeMillis()
    // Rejected taps also reset the last time. With a 600 ms delay, taps at 1000, 1400 and 1900 run
    // only the first.
    val flag = currentTime - triggerLastTime >= triggerDelay
    triggerLastTime = currentTime
    return flag
}
