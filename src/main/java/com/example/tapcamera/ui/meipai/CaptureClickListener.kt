/*
 * Handles the capture button of CamerAtivity. Each tap creates a new file in the activity's output
 * directory and asks CameraX to save a picture there. On success it records the picture's Uri on
 * the activity and starts MeituActivity with that Uri as a string and the activity's current
 * choseLayout. On failure it logs the exception and shows the toast "拍照失败". A tap does nothing
 * while the activity's imageCapture is null.
 */
package com.example.tapcamera.ui.meipai

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.ui.meitu.MeituActivity

/**
 * Takes the picture into the app's media folder, keeps its Uri in savedUri and opens MeituActivity
 * with it and the chosen choseLayout.
 */
class CaptureClickListener(private val activity: CamerAtivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val imageCapture = activity.imageCapture ?: return
        // A new file is made per tap from FILENAME and PHOTO_EXTENSION.
        val file = CamerAtivity.createFile(activity.outputDirectory, CamerAtivity.FILENAME, CamerAtivity.PHOTO_EXTENSION)
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    activity.savedUri = output.savedUri ?: Uri.fromFile(file)
                    activity.startActivity(
                        Intent(activity, MeituActivity::class.java)
                            .putExtra("uri", activity.savedUri.toString())
                            .putExtra("choseLayout", activity.choseLayout)
                    )
                }

                // On failure, MeituActivity is not started and savedUri keeps its earlier value.
                override fun onError(exc: ImageCaptureException) {
                    LogUtils.e(exc)
                    ToastUtils.showShort("拍照失败")
                }
            })
    }
}
