/*
 * A centered, full-width dialog built from the close layout. Only its sure button gets a listener,
 * and this class never dismisses itself on that click.
 */
package com.example.tapcamera.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tapcamera.R

class CloseDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0)
    : Dialog(context, R.style.PermissionDialogStyle)  {

    init {
        setContentView(R.layout.close_dialog_layout)
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setOnclickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.sure)?.setOnClickListener(listener)
    }
}
