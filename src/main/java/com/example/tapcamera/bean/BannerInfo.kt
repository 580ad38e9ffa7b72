/*
 * Data holder with one Int, img, for a banner item.
 */
package com.example.tapcamera.bean

data class BannerInfo(var img: Int)
