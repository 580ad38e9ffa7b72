// Stand-in for the camera library's provider (androidx.camera.lifecycle.ProcessCameraProvider): one
// device with a front and a back lens; binding hands the lens to the use cases.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /** The camera bound last, null once unbound. */
    var camera: Camera? = null
        private set
    private var owner: LifecycleOwner? = null
    private val bound = ArrayList<UseCase>()

    /**
     * A front or back lens always counts as present here, unlike CameraX, which checks the
     * device's cameras.
     */
    fun hasCamera(selector: CameraSelector) =
        selector.lensFacing == CameraSelector.LENS_FACING_FRONT || selector.lensFacing == CameraSelector.LENS_FACING_BACK

    fun unbindAll() {
        bound.forEach { it.lensFacing = null }
        bound.clear()
        camera = null
        owner = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        require(hasCamera(selector)) { "No camera for lens ${selector.lensFacing}" }
        this.owner = owner
        owner.lifecycle.addObserver(LifecycleEventObserver { o, e ->
            if (e == Lifecycle.Event.ON_DESTROY && o === this.owner) unbindAll()
        })
        useCases.filterNotNull().forEach {
            it.lensFacing = selector.lensFacing
            bound += it
            (it as? Preview)?.show()
        }
        return Camera(selector.lensFacing).also { camera = it }
    }

    companion object {
        private val provider = ProcessCameraProvider()

        /**
         * The context is ignored and the future is already set, unlike CameraX, which initialises
         * its cameras first.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }
    }
}
