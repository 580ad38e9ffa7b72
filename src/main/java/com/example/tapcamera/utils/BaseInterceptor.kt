package com.example.tapcamera.utils

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the given headers on every request, asking [headers] for them each time.
 */
class BaseInterceptor(private val headers: () -> Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        headers().forEach { (k, v) -> builder.header(k, v) }
        return chain.proceed(builder.build())
    }
}
