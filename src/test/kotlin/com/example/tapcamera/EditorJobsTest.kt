/*
 * Robolectric tests that drive the photo editor, the camera screen and the VIP page through their
 * views, plus ScreenKit, the helpers the other test classes share. ScreenKit taps views while
 * respecting a per-view double-tap guard, lays out a screen so RecyclerView rows exist, samples
 * bitmap pixels to compare colours within a tolerance, and writes a small red JPEG for the editor
 * to open. The tests compare what the screens show with the requests recorded in server.uploads,
 * using waitUntil before checking asynchronous results.
 */
package com.example.tapcamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView
import com.example.tapcamera.R.id.*
import com.example.tapcamera.ui.VipActivity
import com.example.tapcamera.ui.meipai.CamerAtivity
import com.example.tapcamera.ui.meitu.MeituActivity
import com.example.tapcamera.ui.set.WebActivity
import com.example.tapcamera.widget.BackDialog
import com.example.tapcamera.widget.CloseDialog
import com.example.tapcamera.widget.TipsDialog
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.WeakHashMap
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Steps shared by EditorJobsTest, EditorRulesTest and SettingsJobsTest. */
internal object ScreenKit {
    /**
     * Blocks on the provider future each time it is read.
     */
    val cam: ProcessCameraProvider get() = ProcessCameraProvider.getInstance(app).get()
    /**
     * Holds the time of the last tap per view; weak keys let views of finished activities be
     * collected.
     */
    private val last = WeakHashMap<View, Long>()
    /** clickNoDouble's 600 ms run on the real clock: a second tap on a view waits them out. */
    fun tap(v: View) {
        // If a view was last tapped at 1 000 ms and it is now 1 200 ms, this sleeps 410 ms so the
        // second tap lands 610 ms after the first.
        last[v]?.let { Thread.sleep(maxOf(0, it + 610 - System.currentTimeMillis())) }
        v.performClick()
        last[v] = System.currentTimeMillis()
        // Idling the main looper runs work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * RecyclerView binds no rows until the window is measured and laid out, so without this
     * findViewHolderForAdapterPosition returns null and the !! throws.
     */
    fun row(a: Activity, rv: Int, i: Int): View {
        val d = a.window.decorView
        d.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        d.layout(0, 0, 1080, 1920)
        return a.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Reads each tab's label from its custom view's mytab_tv; a tab without a custom view fails
     * the !!.
     */
    fun tabs(a: Activity) = a.findViewById<TabLayout>(activity_meitu_bottom_tablayout).let { t ->
        (0 until t.tabCount).map { t.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.mytab_tv).text.toString() }
    }
    /** A pixel of the image shown (Robolectric fills only the top left of an upscaled bitmap), or null. */
    fun colour(iv: ImageView, mid: Boolean = false): Int? =
        (iv.drawable as? BitmapDrawable)?.bitmap?.let { if (mid) it.getPixel(it.width / 2, it.height / 2) else it.getPixel(1, 1) }
    /**
     * Each channel may differ by up to 24, so the small colour shifts of JPEG compression still
     * match.
     */
    fun near(c: Int?, r: Int, g: Int, b: Int) =
        c != null && Math.abs(Color.red(c) - r) < 25 && Math.abs(Color.green(c) - g) < 25 && Math.abs(Color.blue(c) - b) < 25
    /**
     * Writes a 60 × 80 picture filled with (200, 40, 40) as a quality-95 JPEG into the app's files
     * directory and returns its file Uri.
     */
    fun photo(): String {
        val f = File(app.filesDir, "p.jpg")
        val b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(f).toString()
    }
    /**
     * Returns only once reading tabForIconForRanFa no longer throws, that is, after the editor has
     * its category tabs.
     */
    fun editor(): MeituActivity = start(MeituActivity::class.java, Intent(app, MeituActivity::class.java).putExtra("uri", photo()))
            .also { a -> waitUntil { runCatching { a.tabForIconForRanFa }.isSuccess } }
    /**
     * Names of the details in the icon list currently shown.
     */
    fun names(a: MeituActivity) = a.iconListAdapter.data.map { it.name }
    /** ToastUtils shows its text in a view of its own. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.let { text(it) }
    /**
     * Searches depth-first and returns the text of the first TextView it reaches.
     */
    private fun text(v: View): String? =
        if (v is TextView) v.text.toString() else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }
}

@RunWith(RobolectricTestRunner::class)
class EditorJobsTest {
    private val server get() = Backend.server

    /**
     * Reads Backend.server before each test and unbinds every use case from the camera provider,
     * so a camera bound in an earlier test does not carry over.
     */
    @Before fun up() { Backend.server; ScreenKit.cam.unbindAll() }

    /**
     * Walks the editor through filter, art, frame, drag, save and back, checking each stage's
     * pixels, lists and dialogs.
     */
    @Test fun photoEditor() = with(ScreenKit) {
        val a = editor()
        val img = a.findViewById<ImageView>(activity_meitu_img)
        // The picture first shows the JPEG's red.
        waitUntil { near(colour(img), 200, 40, 40) }
        tap(a, activity_meitu_lvjing_layout)
        assertEquals(listOf("经典", "风格"), tabs(a))
        assertTrue(shown(a, activity_meitu_bottom_tablayout_layout))
        assertEquals(listOf("怀旧", "黑白"), names(a))
        // Picking the first filter must record an upload with code lj01 and a URL, and the shown
        // picture must turn to about (116, 103, 81).
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        waitUntil { server.uploads.any { it.code == "lj01" && it.url != null } }
        waitUntil { near(colour(img), 116, 103, 81) }
        // Cancelling the effect restores the original red and brings back the main bottom bar.
        tap(a, activity_meitu_list_icon_no_check)
        waitUntil { near(colour(img), 200, 40, 40) }
        assertTrue(shown(a, activity_meitu_bottom_layout))

        tap(a, activity_meitu_yishuhua_layout)
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        // The first art effect shows about (87, 87, 87); resetImg then restores the original.
        waitUntil { near(colour(img), 87, 87, 87) }
        tap(a, resetImg)
        waitUntil { near(colour(img), 200, 40, 40) }
        // The second art tab's first effect is refused: the blur overlay and the art VIP banner
        // appear with the VIP toast, and tovip opens VipActivity and removes the blur.
        a.findViewById<TabLayout>(activity_meitu_bottom_tablayout).getTabAt(1)!!.select()
        assertEquals(listOf("反色", "霓虹"), names(a))
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        waitUntil { shown(a, BlurLayout) }
        assertTrue(shown(a, art_vip_layout))
        assertEquals("该效果为会员专享，开通会员后即可使用", toast())
        tap(a, tovip)
        assertEquals(VipActivity::class.java.name, nextStarted(a).component!!.className)
        assertFalse(shown(a, BlurLayout))

        // The frame panel has no tab strip and lists three frames.
        tap(a, activity_meitu_fengmian_layout)
        assertFalse(shown(a, activity_meitu_bottom_tablayout_layout))
        assertEquals(listOf("简约", "复古", "杂志"), names(a))
        val n = server.uploads.size
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        val frame = a.findViewById<ImageView>(fengmian_biankuang)
        waitUntil { colour(frame) != null }
        // Exactly one new upload is recorded for the frame, with code fm01 and a null URL.
        assertEquals("fm01" to null, server.uploads.drop(n).single().let { it.code to it.url })
        assertTrue(shown(a, fengmian_biankuang))
        // Resetting removes the frame's drawable.
        tap(a, resetImg_recycle)
        assertNull(colour(frame))

        val (x0, y0) = img.left to img.top
        // Dragging from (200, 200) to (230, 250) must move the picture by 30 right and 50 down.
        for ((act, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 200f, 200f), Triple(MotionEvent.ACTION_MOVE, 230f, 250f)))
            img.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0))
        assertEquals(x0 + 30 to y0 + 50, img.left to img.top)
        // Saving shows a CloseDialog and inserts exactly one row into external MediaStore images.
        tap(a, down)
        assertTrue(ShadowDialog.getLatestDialog().let { it is CloseDialog && it.isShowing })
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.contentResolver).insertStatements.single().uri)
        // Back asks for confirmation; its 离开 button finishes the editor.
        tap(a, back)
        val d = ShadowDialog.getLatestDialog() as BackDialog
        assertEquals("离开", (d.findViewById<TextView>(sure)).text)
        tap(d.findViewById<View>(sure))
        assertTrue(a.isFinishing)
    }

    @Test fun camera() = with(ScreenKit) {
        val c = Robolectric.buildActivity(CamerAtivity::class.java).create()
        // Switching lens before the camera provider is ready: no crash, and the front lens is bound once it is.
        tap(c.get(), camera_open)
        val a = c.start().postCreate(null).resume().visible().get()
        waitUntil { cam.camera != null }
        val finder = a.findViewById<PreviewView>(view_finder)
        // Lens 0 is CameraX's front lens, bound because of the early switch tap.
        assertEquals(0, cam.camera!!.lensFacing)
        assertEquals(Camera.lensColor(0), (finder.background as ColorDrawable).color)
        // With the front lens, flash is refused with a toast.
        tap(a, camera_flash)
        assertEquals("只有用后置摄像头时才能打开闪光灯！", toast())
        // Switching gives the back lens (1); flash then turns the torch on and no toast is added.
        tap(a, camera_open)
        assertEquals(1, cam.camera!!.lensFacing)
        assertEquals(Camera.lensColor(1), (finder.background as ColorDrawable).color)
        val toasts = ShadowToast.shownToastCount()
        tap(a, camera_flash)
        assertTrue(cam.camera!!.cameraControl.torchOn)
        assertEquals(toasts, ShadowToast.shownToastCount())

        waitUntil { runCatching { a.tabForIconForFengMian }.isSuccess }
        tap(a, activity_meitu_fengmian_layout)
        assertEquals(listOf("简约", "复古", "杂志"), a.iconListAdapter.data.map { it.name })
        assertFalse(shown(a, activity_meitu_bottom_tablayout_layout))
        // The storage root can't be written: tapping a frame doesn't crash.
        val root = Environment.getExternalStorageDirectory()
        // External storage is pointed at a directory that does not exist, so writing the frame
        // cannot succeed.
        ShadowEnvironment.setExternalStorageDirectory(File(app.cacheDir, "none/sdcard").toPath())
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        tap(a, activity_meitu_bottom_check_sure)

        // The first filter tap shows a TipsDialog; dismissing it stores Trips as true and shows a
        // toast instead.
        tap(a, activity_meitu_lvjing_layout)
        val tips = ShadowDialog.getLatestDialog() as TipsDialog
        assertEquals("拍照后将为您进行设置滤镜", tips.findViewById<TextView>(content).text.toString())
        tap(tips.findViewById<View>(dismiss))
        assertFalse(tips.isShowing)
        assertTrue(prefs.getBoolean("Trips", false))
        assertEquals("拍照后进行滤镜处理", toast())

        // Capture must start MeituActivity with choseLayout 2 and a file in the output directory
        // that begins with the JPEG start marker FF D8.
        tap(a, camera_capture_button)
        val i = nextStarted(a)
        assertEquals(MeituActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra("choseLayout", -1))
        val f = File(Uri.parse(i.getStringExtra("uri")).path!!)
        assertEquals(a.getOutputDirectory(a), f.parentFile)
        assertArrayEquals(byteArrayOf(-1, -40), f.readBytes().copyOf(2))
        // Opening that intent lands on the filter panel (bottom name 滤镜) with the filter list.
        val m = start(MeituActivity::class.java, i)
        waitUntil { text(m, activity_meitu_bottom_check_name) == "滤镜" }
        assertEquals(listOf("怀旧", "黑白"), names(m))

        // Trips is already stored, so a new camera screen shows no tips dialog for art, only the
        // toast.
        val b = start(CamerAtivity::class.java)
        tap(b, activity_meitu_yishuhua_layout)
        assertNotEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
        assertEquals("拍照后进行艺术化处理", toast())
    }

    /**
     * Checks the plan list, the agreement link and that tapping a plan opens the pay page.
     */
    @Test fun vipPlans() = with(ScreenKit) {
        val pay = server.baseUrl + "/page/pay.html?paymentId="
        // commit writes synchronously, so VipActivity reads the URL when it starts.
        prefs.edit().putString("unlockurl", pay).commit()
        val a = start(VipActivity::class.java)
        waitUntil { a.vipAdapter.itemCount == 3 }
        assertEquals(listOf("月度会员" to "18", "季度会员" to "45", "年度会员" to "128"), a.vipAdapter.data.map { it.name to it.money })
        val tv = a.findViewById<TextView>(vip_tv)
        val s = tv.text as Spanned
        val span = s.getSpans(0, s.length, ClickableSpan::class.java).single()
        // The span must cover exactly the text from 《 through 》.
        assertEquals(s.indexOf('《') to s.indexOf('》') + 1, s.getSpanStart(span) to s.getSpanEnd(span))
        span.onClick(tv)
        assertEquals(WebActivity::class.java.name, nextStarted(a).component!!.className)
        // Tapping the second plan must open WebActivity at the stored URL followed by 2, titled
        // 支付, and finish the VIP page.
        tap(row(a, vip_recyc, 1).findViewById(payment_list_item_layout))
        val i = nextStarted(a)
        assertEquals(listOf(WebActivity::class.java.name, pay + "2", "支付"),
            listOf(i.component!!.className, i.getStringExtra("url"), i.getStringExtra("tittle")))
        assertTrue(a.isFinishing)
    }
}
