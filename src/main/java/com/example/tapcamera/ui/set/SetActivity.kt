/*
 * Runs the settings screen: it shows the app version, opens the VIP, feedback and three web pages,
 * and drives a login or logout row. initData wires every click handler and then asks SetViewModel
 * for member info. The view model answers with message code 0, and handleEvent fills the member
 * text from it. handleEvent then picks login or logout behaviour from is_login. A confirmed logout
 * clears the stored user and calls initData again, so the whole screen, the login row included, is
 * rebuilt.
 */
package com.example.tapcamera.ui.set

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.databinding.ViewDataBinding

import com.afollestad.materialdialogs.MaterialDialog
import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.R
import com.example.tapcamera.ui.VipActivity
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble
import com.jime.stu.bean.MyListBean
import kotlinx.android.synthetic.main.activity_set.*

/**
 * 设置
 */
class SetActivity : BaseActivity<SetViewModel, ViewDataBinding>() {

    // Defaults to "0", and logout writes "0" back rather than clearing the key.
    var userId by Preference("user_id", "0")

    private var is_login by Preference("is_login", false)
    var useHelp by Preference("useHelp", "")
    var privateagree by Preference("privateAgree", "")
    var USERAGREE by Preference("userAgree", "")
    // Written from every member info response that carries a bean; this class never reads it.
    var memberstatus by Preference("memberStatus", false)

    override fun layoutId(): Int = R.layout.activity_set


    override fun initData() {
        StatusBarUtil.setStatusBarColor(this, R.color.white)
        BarUtils.setStatusBarLightMode(this, true)
        back.clickNoDouble { finish() }
        // If the package lookup fails, getVersionName returns "", so the label shows only the
        // prefix.
        version.text = "版本" + getVersionName(this)
        set_to_vip.clickNoDouble { startActivity(Intent(this, VipActivity::class.java)) }

        activity_set_yijianfankui.clickNoDouble { startActivity(Intent(this,FeedbackActivity::class.java)) }
        // All three web rows open WebActivity with the stored URL under "url" and the page title
        // under "tittle".
        activity_set_fuwutiaokuan.clickNoDouble {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("url", USERAGREE)
            intent.putExtra("tittle", "服务条款")
            startActivity(intent)
        }
        activity_set_yinsizhengce.clickNoDouble {
            val intent = Intent(this,WebActivity::class.java)
            intent.putExtra("url",privateagree)
            intent.putExtra("tittle","隐私政策")
            startActivity(intent)
        }
        activity_set_shiyongbangzhu.clickNoDouble {
            val intent = Intent(this,WebActivity::class.java)
            intent.putExtra("url",useHelp)
            intent.putExtra("tittle","使用帮助")
            startActivity(intent)
        }
        // The login row gets its label and click handler in handleEvent, once the member info
        // request has ended, whether or not it succeeded.
        initMyinfo()
    }

    private fun initMyinfo() {
        viewModel.getMyinfo()
    }

    // Looks up this app's own package with flags 0 and returns its versionName, or "" when
    // NameNotFoundException is thrown.
    private fun getVersionName(context: Context): String {
        var packageInfo: PackageInfo? = null
        val packageManager: PackageManager = context.packageManager
        try {
            packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return ""
        }
        return packageInfo!!.versionName
    }

    override fun initView(savedInstanceState: Bundle?) {

    }


    override fun handleEvent(msg: Message) {
        super.handleEvent(msg)

        when (msg.code) {
            0 -> {
                // Code 0 is posted by SetViewModel.getMyinfo, with a MyListBean, or with no object
                // when the request failed; the member text then stays as it was.
                val myListBean = msg.obj as MyListBean?
                if (myListBean != null) {
                    memberstatus = myListBean.memberStatus

                    // A member gets two lines (status plus expiry date) at 13sp; a non-member gets
                    // one line at 18sp.
                    if (myListBean.memberStatus) {
                        //是超级会员
                        set_myinfo.textSize = 13F
                        set_myinfo.text = "您是超级会员\n到期时间${myListBean.expireDate}"
                    } else {
                        //没开通
                        set_myinfo.textSize = 18F
                        set_myinfo.text = "解锁全部功能"
                    }
                }

                // is_login is read when the event arrives, so the row reflects the login state at
                // that moment, not at click time.
                if (!is_login){

                    //未登录
                    to_login_tv.text = "登录"
                    activity_set_denglu.clickNoDouble {
                        startActivity(Intent(this,LoginActivity::class.java))
                        // Closing settings after opening login keeps this screen from staying
                        // under the login screen.
                        finish()
                    }

                } else {
                    //已登录
                    to_login_tv.text = "注销"

                    activity_set_denglu.clickNoDouble {

                        // Only the positive button changes state; cancel just dismisses the
                        // dialog.
                        MaterialDialog(this).show {
                            title(R.string.login_exit)
                            message(R.string.are_you_sure_to_exit)
                            positiveButton(R.string.ok) {
                                userId = "0"
                                is_login = false
                                ToastUtils.showShort("已经退出登录！")
                                // Re-running initData registers every handler again and
                                // re-requests member info. The new code 0 event then turns this
                                // row into "登录", because is_login is now false.
                                initData()
                            }
                            negativeButton(R.string.cancel)
                        }
                    }
                }
            }
        }
    }

}
