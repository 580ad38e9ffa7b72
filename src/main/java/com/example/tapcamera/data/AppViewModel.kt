package com.example.tapcamera.data

import com.aleyn.mvvm.base.BaseViewModel
import com.blankj.utilcode.util.LogUtils
import com.example.tapcamera.utils.InjectorUtil

/**
 * Base of the app's view models: the repository, and save, which sends an event to the server's
 * event log.
 */
open class AppViewModel : BaseViewModel() {
    protected val homeRepository by lazy { InjectorUtil.getHomeRepository() }

    fun save(a: String, type: Int, name: String, desc: String) {
        launchOnlyresult({ homeRepository.save(a, type, name, desc) }, {}, { LogUtils.e(it.errMsg) }, isShowDialog = false)
    }
}
