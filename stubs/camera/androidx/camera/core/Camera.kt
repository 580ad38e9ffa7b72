// Stand-in for the camera library's bound camera, its control and use-case base
// (androidx.camera.core): a device with a front and a back lens, each seen as one plain colour.
package androidx.camera.core

class Camera(val lensFacing: Int) {
    val cameraControl = CameraControl()

    companion object {
        /** The colour the lens sees: preview frames and captured pictures are filled with it. */
        @JvmStatic
        fun lensColor(lensFacing: Int) =
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) 0xFFE0A070.toInt() else 0xFF3A78B0.toInt()
    }
}

class CameraControl {
    var torchOn = false
        private set

    fun enableTorch(torch: Boolean) { torchOn = torch }
}

abstract class UseCase {
    /** Lens this use case is bound to, null while unbound. */
    var lensFacing: Int? = null
        internal set
}
