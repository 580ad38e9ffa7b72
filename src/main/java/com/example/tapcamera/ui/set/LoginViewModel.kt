/*
 * Handles phone login. One method asks the server for a verification code and then locks the code
 * button for a countdown; the other checks the inputs and logs in. A successful login stores the
 * user id returned by the server in preferences and posts message code 0 with it, and any server
 * error is shown as a toast.
 */
package com.example.tapcamera.ui.set

import android.os.CountDownTimer
import android.widget.EditText
import android.widget.TextView
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.data.AppViewModel
import com.example.tapcamera.utils.Preference

class LoginViewModel : AppViewModel() {
    /**
     * The key is "user_id"; reading it before any login gives "0".
     */
    private var userId by Preference("user_id", "0")

    /**
     * Once the server has sent the code, the button stays disabled for a 60 s countdown.
     */
    fun GetVerificationCode(phoneEdit: EditText, codeButton: TextView) {
        // A phone made only of spaces trims to empty and is refused before any request.
        val phone = phoneEdit.text.toString().trim()
        if (phone.isEmpty()) {
            ToastUtils.showShort("请输入手机号")
            return
        }
        launchOnlyresult({ homeRepository.sendCode(phone) }, {
            ToastUtils.showShort("验证码已发送")
            // The button's current text is kept so onFinish can restore it.
            val label = codeButton.text
            codeButton.isEnabled = false
            // Counts down 60 000 ms with 1 000 ms ticks; the button stays disabled until onFinish.
            object : CountDownTimer(60_000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the fraction: 42 500 ms left shows "42s".
                    codeButton.text = "${millisUntilFinished / 1000}s"
                }

                override fun onFinish() {
                    codeButton.text = label
                    codeButton.isEnabled = true
                }
            }.start()
        }, { ToastUtils.showShort(it.errMsg) })
    }

    // On success the user id is stored and code 0 posted.
    fun Login(agree: Boolean, phoneEdit: EditText, codeEdit: EditText) {
        val phone = phoneEdit.text.toString().trim()
        val code = codeEdit.text.toString().trim()
        // Checks run in order and stop at the first failure: with no agreement and an empty phone,
        // only the agreement toast appears.
        when {
            !agree -> ToastUtils.showShort("请先同意服务协议和隐私协议")
            phone.isEmpty() -> ToastUtils.showShort("请输入手机号")
            code.isEmpty() -> ToastUtils.showShort("请输入验证码")
            else -> launchOnlyresult({ homeRepository.login(phone, code) }, {
                // The id is saved before the message is posted, so an observer of code 0 already
                // finds it stored.
                userId = it
                defUI.msgEvent.postValue(Message(0, obj = it))
            }, { ToastUtils.showShort(it.errMsg) })
        }
    }
}
