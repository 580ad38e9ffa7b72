/*
 * Fetches the member info through the home repository and reports the result to SetActivity as
 * message code 0. The message carries the bean on success and no object on error.
 */
package com.example.tapcamera.ui.set

import android.graphics.Color

import com.aleyn.mvvm.base.BaseViewModel
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.utils.InjectorUtil

class SetViewModel : BaseViewModel() {
    /**
     * Lazy, so the repository is obtained from InjectorUtil only on the first getMyinfo call.
     */
    private val homeRepository by lazy { InjectorUtil.getHomeRepository() }


    fun getMyinfo() {
        // The arguments are the request, the success handler, the error handler, an empty fourth
        // block and false.
        launchOnlyresult(
            {
                homeRepository.myInfo()
            },
            {
                defUI.msgEvent.postValue(Message(0, obj = it))
            },
            {
                // This changes the shared default toast maker, so later toasts keep these colours.
                ToastUtils.getDefaultMaker().setBgColor(Color.parseColor("#F6D820"))
                ToastUtils.getDefaultMaker().setTextColor(Color.WHITE)
                // errMsg is read with ?., so a null error shows and logs null.
                ToastUtils.showShort(it?.errMsg)
                LogUtils.e(it?.errMsg)
                // Without member info (obj null), SetActivity still sets up the login row.
                defUI.msgEvent.postValue(Message(0))
            }, {}, false
        )
    }
}
