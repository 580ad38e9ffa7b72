/*
 * Login screen: initData tints the status bar, logs that the page was opened, and then wires click
 * handlers for back, the agreement toggle, the code request, login and the two agreement pages.
 * Sending a code and logging in are handed to LoginViewModel along with the raw input views. The
 * result comes back through handleEvent. The agree flag is shared between the toggle and the login
 * call.
 */
package com.example.tapcamera.ui.set

import android.content.Intent
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.R
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble
import kotlinx.android.synthetic.main.activity_login.*

//登陆页面
class LoginActivity: BaseActivity<LoginViewModel, ViewDataBinding>(){

    // Lives only in memory, so each new instance of the screen starts as agreed.
    var agree=true //同意协议
    // Read at click time and sent as the url extra to WebActivity.
    var privateagree by Preference("privateAgree","")//隐私协议
    var USERAGREE by Preference("userAgree","")//服务协议
    var isLogin by Preference("is_login",false)

    override fun layoutId(): Int = R.layout.activity_login

    override fun initView(savedInstanceState: Bundle?) {

    }

    override fun initData() {
        StatusBarUtil.setStatusBarColor(this,R.color.white)
        BarUtils.setStatusBarLightMode(this,true)
        viewModel.save("",1,"打开登陆页面","打开登陆页面")
        initBack()
        initAgree()
        initGetCode()
        initLogin()
        initAgreeToWeb()
    }

    //跳转网页 协议
    private fun initAgreeToWeb() {
        login_USERAGREE.clickNoDouble {
            viewModel.save("",1,"点击服务协议","在登陆页面点击服务协议")
            val intent= Intent(this,WebActivity::class.java)
            intent.putExtra("url",USERAGREE)
            intent.putExtra("tittle","服务协议")
            startActivity(intent) }

        login_privateagree.clickNoDouble {
            viewModel.save("",1,"点击隐私协议","在登陆页面点击隐私协议")
            val intent= Intent(this,WebActivity::class.java)
            intent.putExtra("url",privateagree)
            intent.putExtra("tittle","隐私协议")
            startActivity(intent)
        }
    }

    //同意协议
    private fun initAgree() {
        login_agree.clickNoDouble {
            // The icon and the flag are flipped together, so the checkbox image always matches the
            // value passed to Login.
            if(agree){
                login_agree.setImageResource(R.drawable.dui_no)
                agree=false
            }else{
                login_agree.setImageResource(R.drawable.dui)
                agree=true
            }
        }
    }

    //获取验证码
    private fun initGetCode() {
        login_get_test_again.clickNoDouble {
            viewModel.GetVerificationCode(login_edi,login_get_test_again)
        }
    }

    //登陆
    private fun initLogin() {
        login_get_test_tv.clickNoDouble {
            viewModel.save("",1,"点击登陆按钮","在登陆页面点击登陆")
            // The agreement state goes to the view model along with both fields.
            viewModel.Login(agree,login_edi,login_test_edi)
        }
    }

    //后退
    private fun initBack() {
        login_back.clickNoDouble { finish() }
    }

    //登陆结果
    override fun handleEvent(msg: Message) {
        // Only code 0 is acted on; any other code is ignored here.
        when(msg.code){
           0->{
               ToastUtils.showShort("登录成功！")
               isLogin=true
               startActivity(Intent(this,SetActivity::class.java))
               // Finishing removes the login screen, so pressing back in SetActivity does not
               // return to it.
               finish()
           }
        }
    }
}
