/*
 * Loads the app info and the user's own info. getAppInfo stores the agreement links, unlock URL
 * and stime in preferences before posting message code 1 with the Appinfo, so that observers
 * reacting to the message already find the stored values. getMyinfo posts code 0 with the
 * MyListBean. Both calls show a toast on failure and no loading dialog.
 */
package com.example.tapcamera.ui

import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.data.AppViewModel
import com.example.tapcamera.utils.Preference

/**
 * Any screen using these keys through Preference sees the values getAppInfo wrote, since all keys
 * share one preferences file.
 */
class MainViewModel : AppViewModel() {
    // The links other screens read.
    private var privateAgree by Preference("privateAgree", "")
    private var userAgree by Preference("userAgree", "")
    private var useHelp by Preference("useHelp", "")
    private var unlockurl by Preference("unlockurl", "")
    private var stime by Preference("stime", 0L)

    fun getAppInfo() {
        launchOnlyresult({ homeRepository.appInfo() }, {
            privateAgree = it.privateAgree
            userAgree = it.userAgree
            useHelp = it.useHelp
            unlockurl = it.unlockurl
            stime = it.stime
            defUI.msgEvent.postValue(Message(1, obj = it))
        }, { ToastUtils.showShort(it.errMsg) }, isShowDialog = false)
    }

    fun getMyinfo() {
        launchOnlyresult({ homeRepository.myInfo() }, {
            defUI.msgEvent.postValue(Message(0, obj = it))
        }, { ToastUtils.showShort(it.errMsg) }, isShowDialog = false)
    }
}
