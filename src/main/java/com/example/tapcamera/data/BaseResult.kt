package com.example.tapcamera.data

import com.aleyn.mvvm.network.IBaseResponse

/**
 * The server's answer {"code", "msg", "data"}; code 200 is success.
 */
class BaseResult<T>(val code: Int, val msg: String, val data: T) : IBaseResponse<T> {
    override fun code() = code
    override fun msg() = msg
    override fun data() = data
    override fun isSuccess() = code == 200
}
