// Stand-in for the camera library's still capture use case (androidx.camera.core.ImageCapture):
// a capture is a plain JPEG filled with the bound lens's colour.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class ImageCaptureException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    var flashMode = FLASH_MODE_OFF

    class Builder {
        /**
         * These builder settings are ignored here, while the library applies capture mode,
         * resolution and rotation.
         */
        fun setCaptureMode(mode: Int) = this
        fun setTargetResolution(size: Size) = this
        fun setTargetRotation(rotation: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /**
     * flashMode is not read when taking a picture here, while the library applies it to the
     * capture.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val error = try {
            val lens = lensFacing ?: throw IllegalStateException("相机未绑定")
            val bm = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            bm.eraseColor(Camera.lensColor(lens))
            FileOutputStream(options.file).use { bm.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            null
        } catch (e: Exception) {
            ImageCaptureException("拍照失败: ${e.message}", e)
        }
        executor.execute {
            if (error == null) callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            else callback.onError(error)
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }
}
