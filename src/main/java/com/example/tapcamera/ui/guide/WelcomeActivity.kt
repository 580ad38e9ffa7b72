/*
 * Shows the launch screen and records a launch event through its view model. It asks for the
 * device's OAID and stores it in preferences. After half a second it goes to the guide on the
 * first run, or to the main screen otherwise. Both delegated properties are persisted preferences,
 * so once isFirst turns false, later launches skip the guide.
 */
package com.example.tapcamera.ui.guide

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.databinding.ViewDataBinding
import com.aleyn.mvvm.base.BaseActivity
import com.blankj.utilcode.util.LogUtils
import com.example.tapcamera.R
import com.example.tapcamera.ui.MainActivity
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.StatusBarUtil
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IOAIDGetter

class WelcomeActivity : BaseActivity<WelcomeModel, ViewDataBinding>() {

    /**
     * Written only from the asynchronous OAID callback, so it keeps its default until that
     * callback succeeds.
     */
    var myOaid by Preference("oaid", "")
    var isFirst by Preference("is_first", true)

    private fun initToMain() {
        // The 500 ms delay keeps the welcome screen up briefly before the activity finishes.
        Handler().postDelayed({
            if (isFirst) {
                finish()
                val intent = Intent(this, GuideActivity::class.java)
                startActivity(intent)
                // The flag is cleared only after the guide is launched, so the next start goes
                // straight to MainActivity.
                isFirst = false
            } else {
                finish()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
        }, 500)
    }

    private fun initOAID() {
        val id = DeviceID.with(this)
        if (id.supportOAID()) {
            id.doGet(object : IOAIDGetter {
                override fun onOAIDGetComplete(oaid: String) {
                    LogUtils.e(oaid)
                    myOaid = oaid
                }

                override fun onOAIDGetError(exception: Exception) {
                    LogUtils.e(exception.message)
                }
            })
        } else {
            // No fallback identifier is generated here, so myOaid keeps its stored value.
            LogUtils.e("不支持OAID，须自行生成全局唯一标识（GUID）")
        }
    }

    override fun layoutId() = R.layout.activity_welcome
    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtil.transparencyBar(this)
        initOAID()
        viewModel.save("", 0, "启动", "启动")
        // Navigation is scheduled after the OAID request starts and does not wait for it.
        initToMain()
    }


}
