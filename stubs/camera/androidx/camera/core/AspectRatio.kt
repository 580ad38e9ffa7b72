// Stand-in for the camera library's aspect ratio constants (androidx.camera.core.AspectRatio).
package androidx.camera.core

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}
