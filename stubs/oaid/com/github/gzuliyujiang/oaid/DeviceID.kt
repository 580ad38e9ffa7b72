// Stand-in for the phone makers' device-id (OAID) library (com.github.gzuliyujiang.oaid): this host
// has no such service, so it always reports unsupported.
package com.github.gzuliyujiang.oaid

import android.content.Context

interface IOAIDGetter {
    fun onOAIDGetComplete(oaid: String)
    fun onOAIDGetError(exception: Exception)
}

class DeviceID private constructor() {
    fun supportOAID() = false

    fun doGet(getter: IOAIDGetter) = getter.onOAIDGetError(UnsupportedOperationException("本设备不支持OAID"))

    companion object {
        @JvmStatic
        fun with(context: Context) = DeviceID()
    }
}
