// Stand-in for the MVVM base library's view model (com.aleyn.mvvm.base.BaseViewModel).
package com.aleyn.mvvm.base

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aleyn.mvvm.event.Message
import com.aleyn.mvvm.network.IBaseResponse
import com.aleyn.mvvm.network.ResponseThrowable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UIChange {
    // Every posted message is delivered, none merged with the next.
    val msgEvent: MutableLiveData<Message> = object : MutableLiveData<Message>() {
        override fun postValue(value: Message?) {
            Handler(Looper.getMainLooper()).post { setValue(value) }
        }
    }
    val showDialog = MutableLiveData<Boolean>()
}

open class BaseViewModel : ViewModel() {
    val defUI = UIChange()

    fun <T> launchOnlyresult(
        block: suspend CoroutineScope.() -> IBaseResponse<T>,
        success: (T) -> Unit,
        error: (ResponseThrowable) -> Unit = {},
        complete: () -> Unit = {},
        isShowDialog: Boolean = true
    ) {
        viewModelScope.launch {
            if (isShowDialog) defUI.showDialog.value = true
            try {
                val r = try {
                    withContext(Dispatchers.IO) { block() }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    error(ResponseThrowable(1000, e.message ?: e.toString()))
                    null
                }
                if (r != null) {
                    if (r.isSuccess()) success(r.data()) else error(ResponseThrowable(r.code(), r.msg()))
                }
            } finally {
                if (isShowDialog) defUI.showDialog.value = false
                complete()
            }
        }
    }
}
