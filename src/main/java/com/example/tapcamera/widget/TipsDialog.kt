/*
 * A centered, full-width dialog that shares the tip layout with BackDialog but keeps the layout's
 * own button labels. setShowContent writes a message saying the named function runs once a photo
 * is taken.
 */
package com.example.tapcamera.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tapcamera.R

class TipsDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0)
    : Dialog(context, R.style.PermissionDialogStyle)  {

    init {
        setContentView(R.layout.tip_dialog_layout)
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The dismiss and sure buttons share one listener, which has to branch on the view id.
     */
    fun setOnclickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.dismiss)?.setOnClickListener(listener)
        findViewById<TextView>(R.id.sure)?.setOnClickListener(listener)
    }

    fun setShowContent(function: String) {
        findViewById<TextView>(R.id.content).text = "拍照后将为您进行${function}"
    }
}
