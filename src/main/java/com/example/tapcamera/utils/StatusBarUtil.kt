/*
 * Colours or clears the status bar of an activity's window. setStatusBarColor sets a colour from a
 * resource id; transparencyBar makes the bar transparent and lets the layout reach under it.
 */
package com.example.tapcamera.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat

object StatusBarUtil {
    fun setStatusBarColor(activity: Activity, colorRes: Int) {
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, the window ignores statusBarColor.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
    }

    // Content is drawn under a transparent status bar.
    fun transparencyBar(activity: Activity) {
        val window = activity.window
        // A translucent status flag would override the transparent colour set below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // LAYOUT_STABLE keeps the insets fixed, so content does not jump when bars show or hide.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
}
