/*
 * A consent dialog for the service and privacy terms. setToWeb fills the text view with the notice
 * and makes two parts of it tappable, and each part opens WebActivity with a page address and a
 * title. setOnclickListener gives the yes and no buttons one shared listener. setToWeb works only
 * because init has already set the content view.
 */
package com.example.tapcamera.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tapcamera.R
import com.example.tapcamera.ui.set.WebActivity

class ProtocolDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0)
    : Dialog(context, R.style.PermissionDialogStyle)  {

    init {
        setContentView(R.layout.agree_dialog_layout)
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    }

    fun setToWeb() {
        val spanString = SpannableString("请你务必审慎阅读,充分理解\"服务及隐私政策\";各条款,包括但不限于：为了向你提供位置等服务，我们需要收集你的设备信息,操作日志等个人信息。你可以在\"设置\"中查看，变更，删除个人信息并管理你的授权。你可以阅读《隐私协议》及《用户协议》了解详细信息。如你同意,请点击\"同意\"开始接受我们的服务。")
        // Each span starts WebActivity from the dialog's context. It passes the page under "url"
        // and its title under "tittle", and the two spans differ only in those values.
        val privacySpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("url","http://cdn.app.example/beauty/privateAgree.html")
                intent.putExtra("tittle","隐私协议")
                context.startActivity(intent)
            }
        }
        // The span bounds are fixed character offsets into the sentence above. Any edit to the
        // text before them changes which characters are tappable.
        spanString.setSpan(privacySpan,103,109,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val userAgreementSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("url","http://cdn.app.example/beauty/userAgree.html")
                intent.putExtra("tittle","用户协议")
                context.startActivity(intent)
            }
        }
        spanString.setSpan(userAgreementSpan,110,116,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.agree_tv).text = spanString
        // Without LinkMovementMethod the text view does not pass taps on to the ClickableSpans.
        findViewById<TextView>(R.id.agree_tv).movementMethod = LinkMovementMethod.getInstance()
    }
    fun setOnclickListener(listener: View.OnClickListener) {
        // Both buttons share the listener, so it has to check the clicked view's id.
        findViewById<TextView>(R.id.yes)?.setOnClickListener(listener)
        findViewById<TextView>(R.id.no)?.setOnClickListener(listener)
    }
}
