package com.example.tapcamera.data

import com.example.tapcamera.utils.RetrofitClient
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * One suspending call per server call: those of HomeService, and uploadImg over its upload.
 */
class HomeRepository(service: HomeService = RetrofitClient.instance.create(HomeService::class.java)) :
    HomeService by service {

    suspend fun uploadImg(file: File, code: String, id: String) = upload(
        listOf(
            MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file)),
            MultipartBody.Part.createFormData("code", code),
            MultipartBody.Part.createFormData("id", id),
        )
    )
}
