/*
 * Runs a CameraX viewfinder with a capture button, a lens switch and a flash toggle, plus a bottom
 * bar of effect icons that arrive as categories. After layout, setUpCamera gets the
 * ProcessCameraProvider, and bindCameraUseCases binds preview, capture and a luminance analyzer to
 * this activity's lifecycle; later lens switches rebind through the same method. Category data
 * arrives in handleEvent as message code 0 and is stored as four maps from tab name to icons.
 * Tapping the first layout passes one map to initSetIcon, which rebuilds the tabs and fills
 * iconListAdapter. An icon pick goes back through upImgListener, which may upload an image through
 * the view model; message codes 1 and 2 then show the result image or the BlurLayout panel.
 */
package com.example.tapcamera.ui.meipai

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.aleyn.mvvm.network.ResponseThrowable
import com.blankj.utilcode.util.ToastUtils
import com.example.tapcamera.R
import com.example.tapcamera.adapter.IconListAdapter
import com.example.tapcamera.bean.CategoryInfo
import com.example.tapcamera.bean.Details
import com.example.tapcamera.ui.VipActivity
import com.example.tapcamera.utils.GlideEngine
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.clickNoDouble
import com.example.tapcamera.widget.TipsDialog
import com.google.android.material.tabs.TabLayout
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Views are looked up by id with findViewById on each use rather than through the binding; the
 * layout itself comes from layoutId.
 */
class CamerAtivity : BaseActivity<CameraViewModel, ViewDataBinding>() {
    internal var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var imageAnalyzer: ImageAnalysis? = null
    /**
     * Starts as front, but setUpCamera overwrites it once the provider is ready; initOpen flips it
     * between front and back.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var cameraExecutor: ExecutorService
    internal lateinit var outputDirectory: File
    lateinit var savedUri: Uri
    lateinit var iconList: List<Details>
    /**
     * The four maps are filled by handleEvent code 0, one per category name. Keys are tab labels
     * in arrival order and values are that tab's icons. Being lateinit, a map stays unset until
     * its category has arrived.
     */
    lateinit var tabForIconForFengMian: LinkedHashMap<String, List<Details>>
    lateinit var tabForIconForLvJing: LinkedHashMap<String, List<Details>>
    lateinit var tabForIconForRanFa: LinkedHashMap<String, List<Details>>
    lateinit var tabForIconForYiShuHua: LinkedHashMap<String, List<Details>>
    lateinit var iconListAdapter: IconListAdapter
    /**
     * Set by upImgListener when an icon carries a non-empty URL, and loaded into the frame overlay
     * by handleEvent code 1 when the message object is not a String.
     */
    lateinit var fengMianURL: String
    /**
     * Built in initView only when the stime preference is non-zero; this class builds it but does
     * not start it.
     */
    var alphaAnimation: AlphaAnimation? = null

    /**
     * Read from the viewfinder's display once it is laid out; -1 when the view has no display.
     */
    private var displayId: Int = -1
    /**
     * The dialog is first touched in initShowDialog, where its listener is set, so it is created
     * during initView.
     */
    private val dialog: TipsDialog by lazy { TipsDialog(this) }

    /**
     * Camera setup waits for viewFinder.post so the view is attached and measured, because
     * bindCameraUseCases reads viewFinder.display and measuredWidth, which are not ready before
     * layout. The click wiring below runs at once, so buttons respond even before the camera is
     * bound.
     */
    override fun initView(savedInstanceState: Bundle?) {
        viewFinder = findViewById(R.id.view_finder)
        cameraExecutor = Executors.newSingleThreadExecutor()
        outputDirectory = getOutputDirectory(this)
        viewFinder.post {

            displayId = viewFinder.display?.displayId ?: -1
            if (stime != 0L) {
                // Pulses alpha from 0.2 to 1.0 and back without end, each half-cycle lasting stime
                // milliseconds; for example, stime 500 gives one full fade out and in per second.
                alphaAnimation = AlphaAnimation(0.2f, 1.0f)
                alphaAnimation?.duration = stime
                alphaAnimation?.repeatCount = Animation.INFINITE
                alphaAnimation?.repeatMode = Animation.REVERSE
            }
            updateCameraUi()
            setUpCamera()
        }
        initFinish()
        initOpen()
        initFlash()
        initShowDialog()
        viewModel.getList()
        initBottomRecyc()
        initSure()
        initNoCheck()
        initReSet()
    }

    /**
     * Both reset buttons clear the overlay bitmap and hide BlurLayout if it is showing.
     */
    private fun initReSet() {
        findViewById<ImageView>(R.id.resetImg).clickNoDouble {
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility = View.GONE
            }
        }

        findViewById<ImageView>(R.id.resetImg_recycle).setOnClickListener {
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Returns from the icon picker to the main bottom bar and shows the toolbar again, keeping the
     * current overlay.
     */
    private fun initSure() {
        findViewById<ImageView>(R.id.activity_meitu_bottom_check_sure).clickNoDouble {
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = ""
            findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.VISIBLE
        }
    }

    /**
     * Works like initSure but also clears the overlay, selects the first tab (which fires the tab
     * listener when the selection changes) and hides BlurLayout.
     */
    private fun initNoCheck() {
        findViewById<ImageView>(R.id.activity_meitu_list_icon_no_check).clickNoDouble {
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).getTabAt(0)?.select()
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = ""
            findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.VISIBLE
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
            }
        }
    }

    /**
     * Shows the tips dialog with the action text only while the Trips preference is still false;
     * once it is true, callers go straight to getCheckLayout themselves.
     */
    private fun showMyDialog(action: String) {
        if (!Trips) {
            dialog.show()
            dialog.setShowContent(action)
        }
    }

    /**
     * This persisted flag is set to true only by the dialog's dismiss button, so the dialog also
     * stays silent in later sessions.
     */
    private var Trips: Boolean by Preference("Trips", false)
    private fun initShowDialog() {
        // This handler only shows the dialog; handleEvent code 0 later attaches initSetIcon to the
        // same layout.
        findViewById<LinearLayout>(R.id.activity_meitu_fengmian_layout).clickNoDouble {

            showMyDialog("设置封面")
        }
        findViewById<RelativeLayout>(R.id.activity_meitu_yishuhua_layout).clickNoDouble {

            showMyDialog("艺术化")
            // choseLayout selects the toast in getCheckLayout: 1, 2 and 3 stand for the three
            // layouts tapped below.
            choseLayout = 1
            if (Trips) {
                getCheckLayout()
            }
        }
        findViewById<LinearLayout>(R.id.activity_meitu_lvjing_layout).clickNoDouble {

            showMyDialog("设置滤镜")
            choseLayout = 2
            if (Trips) {
                getCheckLayout()
            }
        }
        findViewById<RelativeLayout>(R.id.activity_meitu_hairdressing_layout).clickNoDouble {

            showMyDialog("染发")
            choseLayout = 3
            if (Trips) {
                getCheckLayout()
            }
        }
        // Both buttons close the dialog and continue to getCheckLayout; only dismiss also sets
        // Trips, which stops the dialog from appearing again.
        dialog.setOnclickListener {
            when (it.id) {
                R.id.sure -> {
                    dialog.dismiss()
                    getCheckLayout()
                }
                R.id.dismiss -> {
                    dialog.dismiss()
                    Trips = true
                    getCheckLayout()
                }
            }
        }
    }

    /**
     * Hides and disables all four effect entry layouts, so none of them can be tapped again until
     * something makes them visible.
     */
    private fun getCheckLayout() {
        findViewById<LinearLayout>(R.id.activity_meitu_fengmian_layout).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.activity_meitu_yishuhua_layout).visibility =
            View.INVISIBLE
        findViewById<LinearLayout>(R.id.activity_meitu_lvjing_layout).visibility = View.INVISIBLE
        findViewById<RelativeLayout>(R.id.activity_meitu_hairdressing_layout).visibility =
            View.INVISIBLE
        findViewById<LinearLayout>(R.id.activity_meitu_fengmian_layout).isEnabled = false
        findViewById<RelativeLayout>(R.id.activity_meitu_yishuhua_layout).isEnabled = false
        findViewById<LinearLayout>(R.id.activity_meitu_lvjing_layout).isEnabled = false
        findViewById<RelativeLayout>(R.id.activity_meitu_hairdressing_layout).isEnabled = false

        // The hairdressing layout was just made INVISIBLE, so this test passes and the toast
        // depends on choseLayout alone; any other value, such as the initial -1, shows nothing.
        if (findViewById<RelativeLayout>(R.id.activity_meitu_hairdressing_layout).visibility == View.INVISIBLE) {
            when (choseLayout) {
                1 -> {
                    ToastUtils.showShort("拍照后进行艺术化处理")
                }
                2 -> {
                    ToastUtils.showShort("拍照后进行滤镜处理")
                }
                3 -> {
                    ToastUtils.showShort("拍照后进行染发处理")
                }
            }
        }
    }

    private fun initFlash() {
        findViewById<ImageView>(R.id.camera_flash).clickNoDouble {
            // The toast is only advisory: the flash toggle below still runs while the front lens
            // is in use.
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                ToastUtils.showShort("只有用后置摄像头时才能打开闪光灯！")
            }
            // Flash mode and torch switch together. If imageCapture is still null, this test is
            // false, the else branch runs, and its safe calls do nothing.
            if (imageCapture?.flashMode == ImageCapture.FLASH_MODE_OFF) {
                imageCapture?.flashMode = ImageCapture.FLASH_MODE_ON
                camera?.cameraControl?.enableTorch(true)

            } else {
                imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
                camera?.cameraControl?.enableTorch(false)
            }
        }

    }

    private fun initOpen() {
        findViewById<ImageView>(R.id.camera_open).clickNoDouble {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            // If the device lacks the chosen lens, binding fails inside bindCameraUseCases and is
            // only logged. Before the provider is ready there is nothing to rebind: setUpCamera
            // binds then.
            if (cameraProvider != null) bindCameraUseCases()
        }
    }

    private fun initFinish() {
        findViewById<ImageView>(R.id.camera_finish).clickNoDouble {
            finish()
        }
    }

    companion object {
        private const val TAG = "CameraXBasic"
        internal const val FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS"
        internal const val PHOTO_EXTENSION = ".jpg"
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        /**
         * Names the file by the current time using FILENAME's pattern of year, month, day, hour,
         * minute, second and milliseconds, followed by the extension. Locale.US keeps the digits
         * fixed whatever the device locale, and two calls in the same millisecond produce the same
         * name.
         */
        fun createFile(baseFolder: File, format: String, extension: String) =
            File(
                baseFolder, SimpleDateFormat(format, Locale.US)
                    .format(System.currentTimeMillis()) + extension
            )
    }

    /**
     * Prefers a folder named after the app inside the first external media directory, creating it
     * if needed. If there is no such directory, or the folder could not be created, it falls back
     * to the internal filesDir.
     */
    fun getOutputDirectory(context: Context): File {
        val appContext = context.applicationContext
        val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
            File(it, appContext.resources.getString(R.string.app_name)).apply { mkdirs() }
        }
        return if (mediaDir != null && mediaDir.exists())
            mediaDir else appContext.filesDir
    }

    private lateinit var cameracapturebutton: ImageButton
    fun updateCameraUi() {
        cameracapturebutton = findViewById(R.id.camera_capture_button)
        // The listener receives the activity itself; imageCapture and outputDirectory are
        // internal, so code outside this class can reach them through it.
        cameracapturebutton.setOnClickListener(CaptureClickListener(this))
    }

    private lateinit var viewFinder: PreviewView
    /**
     * Stays -1 until one of the three effect layouts sets it to 1, 2 or 3; tapping the first
     * layout leaves it unchanged.
     */
    var choseLayout = -1
    private fun setUpCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread once the provider future has completed, so get()
        // returns at once without blocking.
        cameraProviderFuture.addListener(Runnable {
            // CameraProvider
            cameraProvider = cameraProviderFuture.get()
            // Select lensFacing depending on the available cameras
            lensFacing = when {
                // Front is preferred over back, replacing whatever initOpen chose before the
                // provider was ready; with neither camera present, the thrown exception escapes
                // the listener.
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }
            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases() {
        // Get screen metrics used to setup camera for full screen resolution
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        // Halving both sides keeps the ratio. For example, a 1080x2340 display gives 540x1170, a
        // ratio of 2.17, which is nearer 16/9 than 4/3, so the result is RATIO_16_9.
        val screenAspectRatio = aspectRatio(metrics.widthPixels / 2, metrics.heightPixels / 2)
        // The target size keeps the view's width and derives the height from the chosen ratio;
        // with measuredWidth 1080 and 16:9 this gives 1080x1920. All three use cases request this
        // size.
        val perfectSuitedRatio = Size(
            viewFinder.measuredWidth,
            (viewFinder.measuredWidth * if (screenAspectRatio == AspectRatio.RATIO_16_9) RATIO_16_9_VALUE else RATIO_4_3_VALUE).toInt()
        )
        // Rotation comes from the display so that preview, captured and analyzed frames follow the
        // screen orientation.
        val rotation = viewFinder.display.rotation
        // CameraProvider
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        preview = Preview.Builder().setTargetResolution(perfectSuitedRatio)
            .setTargetRotation(rotation).build()

        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(perfectSuitedRatio)
            .setTargetRotation(rotation)
            .build()


        // ImageAnalysis
        imageAnalyzer = ImageAnalysis.Builder()
            .setTargetResolution(perfectSuitedRatio)
            .setTargetRotation(rotation)
            .build()
            // The analyzer can then be assigned to the instance
            .also {
                // The analyzer gets an empty listener, which is what stops analyze from returning
                // early. It runs on the single-thread cameraExecutor, so frames are handled one at
                // a time.
                it.setAnalyzer(
                    cameraExecutor,
                    LuminosityAnalyzer { }
                )
            }
        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()


        // If bindToLifecycle throws, for example because the lens chosen in initOpen is missing,
        // the surface provider line is skipped and the error is only logged.
        try {
            // A variable number of use-cases can be passed here -
            // camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture, imageAnalyzer
            )
            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(viewFinder.createSurfaceProvider())
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }

    }

    private fun hasBackCamera(): Boolean {
        // Both checks return false while cameraProvider is still null.
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Returns whichever CameraX ratio is nearest to the long side divided by the short side, so
     * orientation does not matter, and a tie goes to 4:3. For example, 1000x750 gives exactly
     * 1.333, which is 4:3. A single zero side makes both differences infinite, which counts as a
     * tie and picks 4:3.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Shutting down cameraExecutor stops further analyzer runs; the use cases are bound to this
     * lifecycle, so CameraX releases them on destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewFinder.removeAllViews()
        cameraExecutor.shutdown()
    }

    /**
     * Computes the mean brightness of each frame's first plane and an estimate of the frame rate,
     * then passes the mean to every registered listener.
     */
    private class LuminosityAnalyzer(listener: ((luma: Double) -> Unit)? = null) :
        ImageAnalysis.Analyzer {

        private val frameRateWindow = 8
        /**
         * push adds at the front, so the newest timestamp is first and the oldest is last.
         */
        private val frameTimestamps = ArrayDeque<Long>(5)
        private val listeners = ArrayList<(luma: Double) -> Unit>().apply { listener?.let { add(it) } }
        private var lastAnalyzedTimestamp = 0L
        var framesPerSecond: Double = -1.0
            private set
        fun onFrameAnalyzed(listener: (luma: Double) -> Unit) = listeners.add(listener)

        private fun toByteArray(buffer: ByteBuffer): ByteArray {
            buffer.rewind()
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            return data
        }

        override fun analyze(image: ImageProxy) {
            // If there are no listeners attached, we don't need to perform analysis
            if (listeners.isEmpty()) {
                image.close()
                return
            }
            val currentTime = System.currentTimeMillis()
            frameTimestamps.push(currentTime)
            // Keeps at most frameRateWindow minus one timestamps, that is 7, dropping the oldest
            // from the back.
            while (frameTimestamps.size >= frameRateWindow) frameTimestamps.removeLast()
            val timestampFirst = frameTimestamps.peekFirst() ?: currentTime
            val timestampLast = frameTimestamps.peekLast() ?: currentTime
            // The rate is the inverse of the mean gap: newest minus oldest, divided by the count,
            // in milliseconds. For example, 7 stamps spanning 210 ms give 30 ms per frame, about
            // 33.3 fps. On the first frame the span is 0, so the result is positive infinity.
            framesPerSecond = 1.0 / ((timestampFirst - timestampLast) /
                    frameTimestamps.size.coerceAtLeast(1).toDouble()) * 1000.0
            lastAnalyzedTimestamp = frameTimestamps.first
            // ImageAnalysis delivers YUV_420_888 by default, where plane 0 is luminance, so after
            // masking off sign extension the mean of its bytes is brightness on a 0 to 255 scale.
            val buffer = image.planes[0].buffer
            // Extract image data from callback object
            val data = toByteArray(buffer)
            // Convert the data into an array of pixel values
            val pixels = data.map { it.toInt() and 0xFF }
            // Compute average luminance for the image
            val luma = pixels.average()
            // Call all listeners with new value
            listeners.forEach { it(luma) }
            // Closing the image lets CameraX deliver the next frame; both return paths close it.
            image.close()
        }
    }

    /**
     * Handles view-model messages by code: 0 carries the category list, 1 an image result and 2 an
     * error. Other codes are ignored.
     */
    override fun handleEvent(msg: Message) {
        super.handleEvent(msg)
        when (msg.code) {
            0 -> {
                // Each matching category replaces its map completely, and categories with other
                // names are skipped. An empty typeName becomes the key Notab, and a repeated
                // typeName overwrites the earlier icons while keeping its first position.
                for (category in msg.obj as List<CategoryInfo>) {
                    when (category.categoryName) {
                        "封面" -> {
                            tabForIconForFengMian = LinkedHashMap()
                            for (type in category.types) {
                                val typeName = if (type.typeName == "") "Notab" else type.typeName
                                tabForIconForFengMian[typeName] = type.details
                            }
                        }
                        "染发" -> {
                            tabForIconForRanFa = LinkedHashMap()
                            for (type in category.types) {
                                val typeName = if (type.typeName == "") "Notab" else type.typeName
                                tabForIconForRanFa[typeName] = type.details
                            }
                        }
                        "滤镜" -> {
                            tabForIconForLvJing = LinkedHashMap()
                            for (type in category.types) {
                                val typeName = if (type.typeName == "") "Notab" else type.typeName
                                tabForIconForLvJing[typeName] = type.details
                            }
                        }
                        "艺术化" -> {
                            tabForIconForYiShuHua = LinkedHashMap()
                            for (type in category.types) {
                                val typeName = if (type.typeName == "") "Notab" else type.typeName
                                tabForIconForYiShuHua[typeName] = type.details
                            }
                        }
                    }
                }
                // From now on, tapping the first layout opens the icon picker with its map; if
                // that category never arrived, the lateinit map is unset and reading it throws.
                findViewById<LinearLayout>(R.id.activity_meitu_fengmian_layout).clickNoDouble {
                    initSetIcon(tabForIconForFengMian)
                }
            }
            1 -> {
                if (msg.obj is String) {
                    // The Kotlin literal is two backslash characters, so every such pair is
                    // removed before Glide loads the URL.
                    val url = (msg.obj as String).replace("\\\\", "")
                    GlideEngine.createGlideEngine()
                        .loadShowImage(this, url, findViewById(R.id.activity_meitu_img))
                }
                else{
                    // Results that are not a String reload the stored frame URL into the overlay;
                    // this is skipped if no icon has set it yet.
                    if (this::fengMianURL.isInitialized){
                        GlideEngine.createGlideEngine()
                            .loadShowImage(
                                this,
                                fengMianURL,
                                findViewById(R.id.fengmian_biankuang)

                            )
                    }

                }
            }
            2 -> {
                // Any error hides the frame overlay. Only code -3 also shows BlurLayout, whose
                // tovip button opens VipActivity and closes this screen.
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility =
                    View.GONE
                if ((msg.obj as ResponseThrowable).code == -3) {
                    findViewById<RelativeLayout>(R.id.BlurLayout).visibility =
                        View.VISIBLE
                    findViewById<RelativeLayout>(R.id.tovip).clickNoDouble {
                        findViewById<RelativeLayout>(R.id.BlurLayout).visibility =
                            View.GONE
                        startActivity(Intent(this, VipActivity::class.java))
                        finish()
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Switches the bottom bar to the icon picker and builds one tab per map key, in map order, so
     * tab position n matches tyleNameList[n]. An empty map makes tyleNameList[0] throw.
     */
    @SuppressLint("InflateParams")
    private fun initSetIcon(tabForIcon: LinkedHashMap<String, List<Details>>) {
        findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility = View.GONE
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).removeAllTabs()
        val tyleNameList = ArrayList<String>()
        for (entry in tabForIcon.entries) {
            tyleNameList.add(entry.key)
            val newTab = findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).newTab()
            val tabView = LayoutInflater.from(this).inflate(R.layout.mytab, null, true)
            tabView.findViewById<TextView>(R.id.mytab_tv).text = entry.key
            newTab.customView = tabView
            findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).addTab(newTab)
        }
        // With a single tab, the tab strip is hidden and a reset button appears instead; its new
        // listener replaces the one from initReSet and clears only the overlay, leaving BlurLayout
        // as it is.
        if (tyleNameList.size == 1) {
            findViewById<ImageView>(R.id.resetImg_recycle).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_tablayout_layout).visibility =
                View.GONE
            findViewById<ImageView>(R.id.resetImg_recycle).setOnClickListener {
                findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            }

        } else {
            findViewById<ImageView>(R.id.resetImg_recycle).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_tablayout_layout).visibility =
                View.VISIBLE

        }

        // TabLayout selects the first added tab before the listener below is attached, so the
        // first tab's icons are loaded here directly.
        val newData = tabForIcon.getValue(tyleNameList[0])
        iconListAdapter.replaceData(newData)
        iconListAdapter.setOnItemClickListener { adapter, _, position ->
            val details = adapter.data as MutableList<Details>
            findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text =
                details[position].name

        }
        // Clearing first stops listeners from earlier calls, which hold older maps, from firing as
        // well.
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).clearOnTabSelectedListeners()
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = ""
                // Clears the shown name and resets the adapter's cPosion to -1 before showing the
                // new tab's icons.
                val tabDetails = tabForIcon.getValue(tyleNameList[tab!!.position])
                iconListAdapter.cPosion = -1
                iconListAdapter.replaceData(tabDetails)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
    }

    override fun initData() {
    }

    override fun layoutId(): Int {
        return R.layout.activity_meitu_camer
    }

    /**
     * The adapter starts empty, and initSetIcon fills it later. Its upImgListener is the path by
     * which an icon pick reaches the overlay and the upload.
     */
    private fun initBottomRecyc() {
        iconList = ArrayList()
        iconListAdapter = IconListAdapter(R.layout.icon_img_items, iconList)
        findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).adapter = iconListAdapter
        findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        initScroll()
        iconListAdapter.upImgListener = { isFengMian: Boolean?, bianKuangURL: String, position: Int?, id: String ->
            findViewById<RelativeLayout>(R.id.BlurLayout).visibility = View.GONE

            if (bianKuangURL != "") {
                // A non-empty URL shows the overlay and is kept for handleEvent code 1; an empty
                // one hides the overlay and leaves the previous fengMianURL in place.
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility = View.VISIBLE
                fengMianURL = bianKuangURL

            } else {
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility = View.GONE
            }
            if (position != -1) {
                // Any position other than -1 triggers an upload, including null, which is sent as
                // the text null. The file is the bundled dui drawable saved by saveFile as aaa,
                // overwriting any earlier copy; if saving fails, nothing is uploaded.
                val draw =
                    BitmapFactory.decodeResource(resources, R.drawable.dui)
                val file =
                    saveFile(draw, "aaa")
                if (file != null) {
                    viewModel.uploadImg(file,id,position.toString())
                }

            }
        }
    }

    private fun initScroll() {
        findViewById<ImageView>(R.id.to_scroll_right).setOnClickListener {
            // smoothScrollBy is relative, so each tap moves the list further right by scrollX plus
            // 100 pixels.
            val scrollX = findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).scrollX
            findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).smoothScrollBy(
                scrollX + 100,
                0
            )
        }
    }

    /**
     * Returns null when the file can't be written, e.g. the storage root isn't writable. mkdir
     * creates only the last folder.
     */
    fun saveFile(bm: Bitmap, fileName: String): File? {
        // The folder is placed at the external storage root, not in app-specific storage.
        val path =
            Environment.getExternalStorageDirectory().toString() + "/Ask"
        val dirFile = File(path)
        if (!dirFile.exists()) {
            dirFile.mkdir()
        }
        val myCaptureFile = File(path, fileName)
        try {
            // use closes the stream even when writing throws. The bitmap is written as JPEG at
            // quality 80, and any existing file with the same name is overwritten.
            BufferedOutputStream(FileOutputStream(myCaptureFile)).use { bos ->
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos)
                bos.flush()
            }
        } catch (e: IOException) {
            return null
        }
        return myCaptureFile
    }

    /**
     * A preference-backed pulse duration in milliseconds, read in initView; 0 means no animation
     * is built.
     */
    private var stime: Long by Preference("stime", 0L)

}
