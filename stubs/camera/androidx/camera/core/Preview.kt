// Stand-in for the camera library's preview use case (androidx.camera.core.Preview).
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(lensFacing: Int)
    }

    class Builder {
        /**
         * Resolution and rotation are ignored here; the library's builder applies them.
         */
        fun setTargetResolution(size: Size) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = Preview()
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
        show()
    }

    internal fun show() { lensFacing?.let { provider?.onSurfaceRequested(it) } }
}
