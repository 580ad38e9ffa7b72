/*
 * A centered, full-width permission dialog. setNoPermission swaps one row's icon for a cross.
 * setOnclickListener gives the settings text and the finish image one shared listener.
 */
package com.example.tapcamera.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.example.tapcamera.R

class PermissionDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0)
    : Dialog(context, R.style.PermissionDialogStyle)  {

    init {
        setContentView(R.layout.permission_dialog_layout)
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Each view is looked up with ?., so a missing id is skipped instead of throwing.
     */
    fun setOnclickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.permissin_to_set)?.setOnClickListener(listener)
        findViewById<ImageView>(R.id.permissin_finish)?.setOnClickListener(listener)
    }

    /**
     * The type values 0 to 3 each select one of four image views. Any other value changes nothing.
     * Nothing resets a row, so several calls mark several rows.
     */
    fun setNoPermission(type: Int) {
        when(type) {
            0 -> findViewById<ImageView>(R.id.permission_gary_paizhao).setImageResource(R.drawable.icon_cha)
            1 -> findViewById<ImageView>(R.id.permission_gary_shipin).setImageResource(R.drawable.icon_cha)
            2 -> findViewById<ImageView>(R.id.permission_gary_shebei).setImageResource(R.drawable.icon_cha)
            3 -> findViewById<ImageView>(R.id.permission_gary_neicun).setImageResource(R.drawable.icon_cha)
        }
    }
}
