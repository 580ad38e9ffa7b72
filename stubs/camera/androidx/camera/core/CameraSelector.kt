// Stand-in for the camera library's lens selector (androidx.camera.core.CameraSelector).
package androidx.camera.core

class CameraSelector(val lensFacing: Int) {
    class Builder {
        /**
         * Back lens by default; the library's builder applies no lens filter.
         */
        private var lens = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { lens = lensFacing }
        fun build() = CameraSelector(lens)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
