/*
 * Initialises the Blankj utility library and hands Preference the application context before any
 * activity runs.
 */
package com.example.tapcamera

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.example.tapcamera.utils.Preference

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        Preference.context = this
    }
}
