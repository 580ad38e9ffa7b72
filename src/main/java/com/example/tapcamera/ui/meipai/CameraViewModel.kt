/*
 * Fetches category info and uploads images through the repository, posting each outcome on
 * defUI.msgEvent as a Message: code 0 for categories, 1 for an upload result, 2 for an upload
 * error.
 */
package com.example.tapcamera.ui.meipai

import android.graphics.Color
import com.aleyn.mvvm.base.BaseViewModel
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.utils.InjectorUtil
import java.io.File

class CameraViewModel : BaseViewModel() {

    /**
     * Lazy, so InjectorUtil is asked for the repository only on the first call.
     */
    private val homeRepository by lazy {
        InjectorUtil.getHomeRepository()
    }

    fun getList() {
        launchOnlyresult({
            homeRepository.getCategoryInfo()
        }, {
            defUI.msgEvent.postValue(Message(0, obj = it))
        }, {
            ToastUtils.getDefaultMaker().setBgColor(Color.parseColor("#F6D820"))
            ToastUtils.getDefaultMaker().setTextColor(Color.WHITE)
            ToastUtils.showLong(it.errMsg)
        }, {
        }, false)
    }

    fun uploadImg(file: File, code: String, id: String) {
        launchOnlyresult({
            homeRepository.uploadImg(file, code, id)
        }, {
            defUI.msgEvent.postValue(Message(1, obj = it))
        }, {
            ToastUtils.showLong(it.errMsg)
            // Unlike getList, a failure is also posted, as code 2, so the view can react to it.
            defUI.msgEvent.postValue(Message(2, obj = it))
        }, {
        }, true)
    }


}
