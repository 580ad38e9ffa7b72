// Stand-in for the MVVM base library's OkHttp logging interceptor (com.aleyn.mvvm.network.interceptor).
package com.aleyn.mvvm.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.platform.Platform

enum class Level { NONE, BASIC, HEADERS, BODY }

class LoggingInterceptor : Interceptor {
    private var debug = false
    private var level = Level.BASIC
    private var type = Platform.INFO
    private var tag = ""
    private var responseTag = ""

    fun setDebug(debug: Boolean) { this.debug = debug }
    fun setLevel(level: Level) { this.level = level }
    fun setType(type: Int) { this.type = type }
    fun setRequestTag(tag: String) { this.tag = tag }
    fun setResponseTag(tag: String) { responseTag = tag }

    private fun log(s: String, tag: String = this.tag) = Platform.get().log(type, "$tag $s", null)

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        if (!debug || level == Level.NONE) return chain.proceed(req)
        log("--> ${req.method()} ${req.url()}")
        if (level >= Level.HEADERS) log(req.headers().toString())
        val res = chain.proceed(req)
        log("<-- ${res.code()} ${req.url()}", responseTag)
        if (level == Level.BODY) log(res.peekBody(1L shl 20).string(), responseTag)
        return res
    }
}
