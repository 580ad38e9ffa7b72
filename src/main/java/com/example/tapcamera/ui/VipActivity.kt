/*
 * Shows a VIP purchase screen with a list of payment plans and an agreement notice whose linked
 * title opens the agreement in WebActivity. initData asks the view model for the plans and
 * installs an empty adapter. The plans arrive later as a code-0 Message in handleEvent, which
 * swaps them into the adapter. Tapping a plan opens WebActivity on a payment URL built from a
 * stored prefix plus the plan id, then closes this screen.
 */
package com.example.tapcamera.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.tapcamera.R
import com.example.tapcamera.bean.PaymentInfo
import com.example.tapcamera.ui.set.WebActivity
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble

class VipActivity : BaseActivity<VipViewModel, ViewDataBinding>() {
    lateinit var list: List<PaymentInfo>
    lateinit var vipAdapter: VipAdapter
    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtil.setStatusBarColor(this, R.color.white)
        // Light mode gives dark status-bar icons, so they stay visible on the white bar set just
        // above.
        BarUtils.setStatusBarLightMode(this, true)
    }

    override fun initData() {
        viewModel.save("", 1, "进入付款页面", "进入付款页面")
        findViewById<ImageView>(R.id.activity_back).clickNoDouble {
            finish()
        }
        // The reply comes back through handleEvent, which uses vipAdapter, so initRecyc must have
        // assigned the adapter before a code-0 message is handled.
        viewModel.getPaymentList()
        initRecyc()
        initToWeb()
    }
    private fun initToWeb(){
        val spanText = SpannableString("付费用户可使用vip功能，请充分阅《轻拍相机付费会员服务协议》后再购买服务，您成功付费后表示完全遵守该协议的全部内容,成功取得会员后不支持退订或退款服务")
        // Characters 17..31 are the agreement title in 《》, which opens the agreement page
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@VipActivity.baseContext, WebActivity::class.java)
                intent.putExtra("url", "http://cdn.vendor.example/beauty/memberAgree.html")
                intent.putExtra("tittle","付费会员协议")
                startActivity(intent)
            }
        }, 17, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.vip_tv).setText(spanText)
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // agreement link would not respond.
        findViewById<TextView>(R.id.vip_tv).setMovementMethod(LinkMovementMethod.getInstance())
    }

    private fun initRecyc() {
        // This local empty list is only the adapter's starting data. The real plans replace it in
        // handleEvent.
        val list: List<PaymentInfo> = ArrayList()
        vipAdapter = VipAdapter(list)
        findViewById<RecyclerView>(R.id.vip_recyc).adapter = vipAdapter
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.vip_recyc).layoutManager = layoutManager

    }

    override fun handleEvent(msg: Message) {
        super.handleEvent(msg)
        // Only code 0 is treated as the payment list. Every other code goes only to the base
        // handler.
        if (msg.code == 0) {
            val dataList = msg.obj as List<PaymentInfo>
            vipAdapter.replaceData(dataList)
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_vip
    }

    class VipAdapter(data: List<PaymentInfo>) :
        BaseQuickAdapter<PaymentInfo, BaseViewHolder>(R.layout.activity_vip_items, data) {
        override fun convert(holder: BaseViewHolder?, info: PaymentInfo?) {
            holder?.setText(R.id.payment_name, info?.name)
            holder?.setText(R.id.payment_money, info?.money)
            holder?.setText(R.id.payment_message, info?.message)
            holder?.getView<LinearLayout>(R.id.payment_list_item_layout)?.clickNoDouble {
                // The URL prefix comes from the stored "unlockurl" preference, with a built-in
                // default when nothing is stored. The plan id is appended directly, so a prefix
                // ending in "=" with id 7 yields a URL ending in "=7".
                val urlSpl = Preference("unlockurl", "https://photoapi.vendor.example/shitu/dist/pay.html?paymendId=")
                val url = urlSpl.getValue("unlockurl", "https://beautyapi.vendor.example/beauty/dist/paynow.html?paymentId")
                val intent = Intent(this.mContext, WebActivity::class.java)
                intent.putExtra("url",url+info?.id)
                intent.putExtra("tittle","支付")
                LogUtils.e(url+info?.id)
                this.mContext.startActivity(intent)
                // Once the payment page is launched, the hosting VipActivity is finished, so going
                // back does not return to the plan list.
                if (this.mContext is Activity){
                    (this.mContext as Activity).finish()
                }
            }
        }
    }
}
