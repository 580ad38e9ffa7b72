/*
 * Shows the pay pop page: closing it finishes the activity, and the VIP button opens VipActivity
 * and then finishes. When the launching intent carries an Appinfo under "msg", a clickable 《用户协议》
 * link is appended to inform_tv that opens the agreement URL in WebActivity.
 */
package com.example.tapcamera.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.tapcamera.R
import com.example.tapcamera.ui.set.WebActivity
import com.jime.stu.bean.Appinfo
import kotlinx.android.synthetic.main.activity_inform.*

/**
 * Pay pop page: offers VipActivity, with the user agreement of the Appinfo under "msg".
 */
class InformActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inform)
        // The extra is absent or null when the caller passed none; then the agreement link is
        // skipped.
        val appinfo = intent.getSerializableExtra("msg") as Appinfo?
        inform_close.setOnClickListener { finish() }
        inform_to_vip.setOnClickListener {
            startActivity(Intent(this, VipActivity::class.java))
            // Finishing here means leaving VipActivity does not return to this page.
            finish()
        }
        if (appinfo != null) {
            val link = SpannableString("《用户协议》")
            // The span runs from 0 to the string's full length, so the whole 《用户协议》 text, brackets
            // included, is clickable.
            link.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // WebActivity reads exactly these two extras, "url" and "tittle".
                    startActivity(Intent(this@InformActivity, WebActivity::class.java)
                        .putExtra("url", appinfo.userAgree).putExtra("tittle", "用户协议"))
                }
            }, 0, link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            inform_tv.append("\n开通前请阅读")
            inform_tv.append(link)
            // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan.
            inform_tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
