/*
 * Retrofit declaration of the server's endpoints, each a suspending call that returns a BaseResult
 * whose code 200 means success. HomeRepository implements it by delegation to the Retrofit-created
 * service, and the view models call it inside launchOnlyresult, which hands data to a success
 * block and errors to a failure block.
 */
package com.example.tapcamera.data

import com.example.tapcamera.bean.CategoryInfo
import com.example.tapcamera.bean.PaymentInfo
import com.jime.stu.bean.Appinfo
import com.jime.stu.bean.MyListBean
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface HomeService {
    /**
     * Read by MainViewModel.getAppInfo, which copies the links and stime into preferences.
     */
    @GET("app/info")
    suspend fun appInfo(): BaseResult<Appinfo>

    @GET("user/myInfo")
    suspend fun myInfo(): BaseResult<MyListBean>

    /**
     * MeituViewModel.getList posts this list as message code 0.
     */
    @GET("category/list")
    suspend fun getCategoryInfo(): BaseResult<List<CategoryInfo>>

    // Parts "file", "code" and "id"; data is the rendered image's URL, null for a 封面 detail.
    @Multipart
    @POST("image/upload")
    suspend fun upload(@Part parts: List<MultipartBody.Part>): BaseResult<String?>

    /**
     * VipViewModel posts this list as message code 0.
     */
    @GET("payment/list")
    suspend fun paymentList(): BaseResult<List<PaymentInfo>>

    /**
     * FormUrlEncoded sends each Field as a form body entry, not as a query parameter.
     */
    @FormUrlEncoded
    @POST("user/feedback")
    suspend fun feedback(@Field("content") content: String): BaseResult<Any?>

    @FormUrlEncoded
    @POST("user/sendCode")
    suspend fun sendCode(@Field("phone") phone: String): BaseResult<Any?>

    // data is the user id.
    @FormUrlEncoded
    @POST("user/login")
    suspend fun login(@Field("phone") phone: String, @Field("code") code: String): BaseResult<String>

    @FormUrlEncoded
    @POST("event/save")
    suspend fun save(@Field("a") a: String, @Field("type") type: Int, @Field("name") name: String, @Field("desc") desc: String): BaseResult<Any?>
}
