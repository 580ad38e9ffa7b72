package com.example.tapcamera.ui.meitu

import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.data.AppViewModel
import java.io.File

class MeituViewModel : AppViewModel() {
    // Code 0: the category list.
    fun getList() {
        launchOnlyresult({ homeRepository.getCategoryInfo() }, {
            defUI.msgEvent.postValue(Message(0, obj = it))
        }, { ToastUtils.showLong(it.errMsg) }, isShowDialog = false)
    }

    // Code 1: the rendered image's URL (null for a 封面 detail); code 2: the ResponseThrowable.
    fun uploadImg(file: File, code: String, id: String) {
        launchOnlyresult({ homeRepository.uploadImg(file, code, id) }, {
            defUI.msgEvent.postValue(Message(1, obj = it))
        }, {
            ToastUtils.showLong(it.errMsg)
            defUI.msgEvent.postValue(Message(2, obj = it))
        })
    }
}
