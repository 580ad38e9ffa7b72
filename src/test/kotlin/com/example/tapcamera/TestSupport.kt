package com.example.tapcamera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.example.tapcamera.backend.BackendServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole run: RetrofitClient fixes its base URL the first time it is used. */
object Backend {
    val server: BackendServer by lazy {
        BackendServer.start().also { System.setProperty("tapcamera.baseUrl", it.baseUrl) }
    }
}

val app get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences("tapcamera", Context.MODE_PRIVATE)

/** Starts [c] as the system would, through onResume. */
fun <A : Activity> start(c: Class<A>, i: Intent = Intent(app, c)): A = Robolectric.buildActivity(c, i).setup().get()

/** Runs the main looper (and real time, for the server's answers) until [done] holds. */
fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Waits for the next activity that [activity] starts. */
fun nextStarted(activity: Activity): Intent {
    var next: Intent? = null
    waitUntil { shadowOf(activity).nextStartedActivity.also { next = it } != null }
    return next!!
}
