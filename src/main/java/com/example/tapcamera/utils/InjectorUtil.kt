/*
 * Each call builds a new HomeRepository with its default Retrofit service.
 */
package com.example.tapcamera.utils

import com.example.tapcamera.data.HomeRepository

object InjectorUtil {
    fun getHomeRepository() = HomeRepository()
}
