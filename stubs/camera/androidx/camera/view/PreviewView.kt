// Stand-in for the camera library's preview view (androidx.camera.view.PreviewView): shows the bound
// lens's plain colour frame.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun createSurfaceProvider() = Preview.SurfaceProvider { setBackgroundColor(Camera.lensColor(it)) }
}
