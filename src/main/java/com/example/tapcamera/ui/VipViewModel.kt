/*
 * Fetches the payment plans and posts them as message code 0, with a toast on failure.
 */
package com.example.tapcamera.ui

import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.data.AppViewModel

class VipViewModel : AppViewModel() {
    fun getPaymentList() {
        launchOnlyresult({ homeRepository.paymentList() }, {
            defUI.msgEvent.postValue(Message(0, obj = it))
        }, { ToastUtils.showShort(it.errMsg) }, isShowDialog = false)
    }
}
