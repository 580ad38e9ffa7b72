/*
 * A centered, full-width dialog that reuses the tip layout and relabels its two buttons as 取消 and
 * 离开. setShowContent puts the named function into a message asking the user to take a photo first.
 */
package com.example.tapcamera.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tapcamera.R

class BackDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0)
    : Dialog(context, R.style.PermissionDialogStyle)  {

    init {
        setContentView(R.layout.tip_dialog_layout)
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.dismiss).text = "取消"
        findViewById<TextView>(R.id.sure).text = "离开"
    }

    /**
     * Both buttons get the same listener, so the caller has to tell them apart by the clicked
     * view's id.
     */
    fun setOnclickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.dismiss)?.setOnClickListener(listener)
        findViewById<TextView>(R.id.sure)?.setOnClickListener(listener)
    }

    fun setShowContent(function: String) {
        findViewById<TextView>(R.id.content).text = "请先拍照\n再${function}"
    }
}
