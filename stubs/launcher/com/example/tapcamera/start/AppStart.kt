// Start launcher run by stubs/start (the host's part of starting the app; not a test, so the normal
// run skips it by its name): starts the backend stand-in, points the app at it, launches the
// manifest's launcher activity under Robolectric, follows the activities the app starts until it
// lands, prints that screen with its visible texts and saves a PNG of it to target/start-screen.png.
package com.example.tapcamera.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tapcamera.backend.BackendServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val server = BackendServer.start()
        System.setProperty("tapcamera.baseUrl", server.baseUrl)
        try {
            val app = RuntimeEnvironment.getApplication()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            var intent: Intent? = main.setClassName(app, app.packageManager.queryIntentActivities(main, 0)[0].activityInfo.name)
            lateinit var activity: Activity
            var hops = 0
            while (intent != null && hops++ < 10) {
                println("[start] ${intent.component!!.className}")
                activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                    .setup().get()
                intent = next(activity)
            }
            println("[start] 落在 ${activity.javaClass.name}")
            val root = activity.window.decorView
            texts(root).ifEmpty { listOf("(没有可见文字)") }.forEach { println("  $it") }
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val file = File("target/start-screen.png").absoluteFile
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] 截图 $file")
        } finally {
            server.stop()
        }
    }

    /** Lets the app run (its clock and real time, for server answers); the next activity it starts, if any. */
    private fun next(activity: Activity): Intent? {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown || !v.getGlobalVisibleRect(Rect()) -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
