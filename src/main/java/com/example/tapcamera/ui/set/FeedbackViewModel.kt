/*
 * Sends feedback text; on success shows a thank-you toast and posts message code 1 with no
 * payload.
 */
package com.example.tapcamera.ui.set

import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.data.AppViewModel

class FeedbackViewModel : AppViewModel() {
    fun commitFeedBack(text: String) {
        launchOnlyresult({ homeRepository.feedback(text) }, {
            ToastUtils.showShort("感谢您的反馈！")
            defUI.msgEvent.postValue(Message(1))
        }, { ToastUtils.showShort(it.errMsg) })
    }
}
