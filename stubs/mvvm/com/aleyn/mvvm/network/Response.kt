// Stand-in for the MVVM base library's response contract and error (com.aleyn.mvvm.network).
package com.aleyn.mvvm.network

interface IBaseResponse<T> {
    fun code(): Int
    fun msg(): String
    fun data(): T
    fun isSuccess(): Boolean
}

class ResponseThrowable(val code: Int, val errMsg: String) : Throwable(errMsg)
