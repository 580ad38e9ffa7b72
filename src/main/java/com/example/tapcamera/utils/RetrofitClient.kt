package com.example.tapcamera.utils

import com.aleyn.mvvm.network.interceptor.Level
import com.aleyn.mvvm.network.interceptor.LoggingInterceptor
import com.blankj.utilcode.util.DeviceUtils
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton holding the shared Retrofit; services come from create(), with request headers fixed
 * when the client is built, but for the user id, which is read for each request.
 */
class RetrofitClient {
    var u_userId by Preference("user_id", "0")
    companion object {
        /**
         * 超时时间
         */
        private const val DEFAULT_TIMEOUT = 25L
        /**
         * Retrofit
         */
        private lateinit var retrofit : Retrofit

        val instance: RetrofitClient
            get() = SingletonHolder.instance
    }
    /**
     * Nested holder so RetrofitClient is built on first access to instance, and only once, via JVM
     * class initialisation.
     */
    private object SingletonHolder {
        val instance = RetrofitClient()
    }
    init{
        val builder =  Retrofit.Builder()
        // Assigns the companion's retrofit, so create() works on any instance once this init has
        // run.
        retrofit = builder.client(getOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(System.getProperty("tapcamera.baseUrl", "https://api.app.example"))
            .build()
    }
    //获取OkhttpClient实例
    private fun getOkHttpClient() : OkHttpClient {
        //设置公共请求头
        val headerMaps: HashMap<String, String> = hashMapOf("Accept-Encoding" to "identity")
        val udid = DeviceUtils.getAndroidID()
        val timestamp = System.currentTimeMillis()
        // The signed string is udid, timestamp and salt joined by "&", e.g.
        // udid=abc&timestamp=1000&YOUR_SIGN_SALT.
        val sign = MD5Util.toMD5("udid=$udid&timestamp=$timestamp&YOUR_SIGN_SALT")
        headerMaps["u_udid"] = udid
        headerMaps["u_timestamp"] = timestamp.toString()
        headerMaps["u_sign"] = sign
        val builder = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)


        val interceptor = LoggingInterceptor().apply {
            setDebug(false)
            setLevel(Level.BASIC)
            setType(Platform.INFO)
            setRequestTag("Request")
            setResponseTag("Response")
        }


        // Connect and write time out after 25 s; read keeps OkHttp's default. The pool keeps up to
        // 8 idle connections for 15 s each. Network interceptors run after application ones, so
        // the log sees BaseInterceptor's headers.
        return  builder
            .addNetworkInterceptor(interceptor)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(8, 15, TimeUnit.SECONDS))
            // The user id is read from the preference for each request, so login and logout take
            // effect at once.
            .addInterceptor(BaseInterceptor { headerMaps + ("u_userId" to u_userId) })
            .build()
    }

    fun <T> create(service : Class<T>) : T = retrofit.create(service) ?: throw  RuntimeException("Api service is null!")
}
