// Stand-in for the camera library's frame analysis use case and frame (androidx.camera.core): it
// takes an analyzer; this device feeds it no frames.
package androidx.camera.core

import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor

interface ImageProxy {
    val planes: Array<PlaneProxy>
    fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setTargetResolution(size: Size) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageAnalysis()
    }

    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }
}
