/*
 * Drives the settings, login and feedback screens under Robolectric against the shared backend
 * server. It checks the labels, the activity and extras each tap starts, the stored preferences
 * and what reaches the server. Main-looper work and server answers are both awaited through
 * waitUntil and nextStarted. The server and the preferences file outlive each test, so @Before
 * stores the page links again and the offline switch is reset in a finally block.
 */
package com.example.tapcamera

import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.aleyn.mvvm.event.Message
import com.example.tapcamera.R.id.*
import com.example.tapcamera.ui.set.FeedbackActivity
import com.example.tapcamera.ui.set.LoginActivity
import com.example.tapcamera.ui.set.SetActivity
import com.example.tapcamera.ui.set.WebActivity
import com.jime.stu.bean.MyListBean
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter, so each access reads the one lazily started server held by Backend.
     */
    private val server get() = Backend.server
    /**
     * Maps preference keys to page URLs, e.g. userAgree to <baseUrl>/page/user.html, and is
     * rebuilt on each access from the server's current base URL.
     */
    private val links get() = mapOf("userAgree" to "user", "privateAgree" to "privacy", "useHelp" to "help")
        .mapValues { "${server.baseUrl}/page/${it.value}.html" }

    @Before fun up() {
        // The first touch starts the server and sets the tapcamera.baseUrl system property before
        // any activity is built.
        Backend.server
        // commit writes synchronously, so the links are stored before the activity reads them.
        prefs.edit().apply { links.forEach { (k, v) -> putString(k, v) } }.commit()
    }

    @Test fun settings() = with(ScreenKit) {
        val a = start(SetActivity::class.java)
        assertEquals("版本1.0.0", text(a, version))
        // Polls until the login row has a click listener, so the taps below reach it.
        waitUntil { a.findViewById<android.view.View>(activity_set_denglu).hasOnClickListeners() }
        assertEquals("解锁全部功能" to "登录", text(a, set_myinfo) to text(a, to_login_tv))
        // Feeds a member result straight into handleEvent, without the network; both the info text
        // and memberStatus must follow it.
        a.handleEvent(Message(0, MyListBean(true, "2027-01-01")))
        assertEquals("您是超级会员\n到期时间2027-01-01", text(a, set_myinfo))
        assertTrue(prefs.getBoolean("memberStatus", false))
        // Each row must open WebActivity with its stored link under url and its own title under
        // tittle.
        for ((id, k, t) in listOf(Triple(activity_set_fuwutiaokuan, "userAgree", "服务条款"),
                Triple(activity_set_yinsizhengce, "privateAgree", "隐私政策"), Triple(activity_set_shiyongbangzhu, "useHelp", "使用帮助"))) {
            tap(a, id)
            val i = nextStarted(a)
            assertEquals(listOf(WebActivity::class.java.name, links[k], t),
                listOf(i.component!!.className, i.getStringExtra("url"), i.getStringExtra("tittle")))
        }
        tap(a, activity_set_yijianfankui)
        assertEquals(FeedbackActivity::class.java.name, nextStarted(a).component!!.className)
        tap(a, activity_set_denglu)
        assertEquals(LoginActivity::class.java.name, nextStarted(a).component!!.className)
        // With no stored login, the row opens LoginActivity and finishes the settings screen.
        assertTrue(a.isFinishing)

        prefs.edit().putBoolean("is_login", true).putString("user_id", "10001").commit()
        val b = start(SetActivity::class.java)
        waitUntil { text(b, to_login_tv) == "注销" }
        tap(b, activity_set_denglu)
        // When logged in, the login row shows a MaterialDialog, and its positive button must reset
        // user_id to "0" and is_login to false.
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        tap(d.getActionButton(WhichButton.POSITIVE))
        assertEquals("0" to false, prefs.getString("user_id", null) to prefs.getBoolean("is_login", true))
        assertEquals("已经退出登录！", toast())
        waitUntil { text(b, to_login_tv) == "登录" }

        // No network: the member info request fails, and the login row still leads to login.
        server.offline = true
        // The finally block restores the server even when an assertion fails, because later tests
        // share it.
        try {
            val c = start(SetActivity::class.java)
            waitUntil { c.findViewById<android.view.View>(activity_set_denglu).hasOnClickListeners() }
            tap(c, activity_set_denglu)
            assertEquals(LoginActivity::class.java.name, nextStarted(c).component!!.className)
        } finally {
            server.offline = false
        }
    }

    @Test fun login() = with(ScreenKit) {
        val a = start(LoginActivity::class.java)
        val agree = a.findViewById<ImageView>(login_agree)
        tap(agree)
        assertEquals(R.drawable.dui_no, shadowOf(agree.drawable).createdFromResId)
        tap(agree)
        assertEquals(R.drawable.dui, shadowOf(agree.drawable).createdFromResId)
        tap(a, login_USERAGREE)
        assertEquals(links["userAgree"] to "服务协议", nextStarted(a).let { it.getStringExtra("url") to it.getStringExtra("tittle") })
        tap(a, login_privateagree)
        assertEquals(links["privateAgree"] to "隐私协议", nextStarted(a).let { it.getStringExtra("url") to it.getStringExtra("tittle") })

        // A random eight-digit suffix gives a number unlikely to have been used earlier in the run
        // against the shared server.
        val phone = "138" + (10000000..99999999).random()
        a.findViewById<EditText>(login_edi).setText(phone)
        val btn = a.findViewById<TextView>(login_get_test_again)
        tap(btn)
        waitUntil { !btn.isEnabled }
        val code = server.codeFor(phone)!!
        // The button text is the seconds left followed by "s", e.g. "60s" parses to 60. After
        // three idle seconds the number must be lower.
        val left = btn.text.toString().removeSuffix("s").toInt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(btn.text.toString().removeSuffix("s").toInt() < left)
        a.findViewById<EditText>(login_test_edi).setText(code)
        tap(a, login_get_test_tv)
        assertEquals(SetActivity::class.java.name, nextStarted(a).component!!.className)
        assertNotEquals("0", prefs.getString("user_id", "0"))
        assertTrue(prefs.getBoolean("is_login", false))
        assertTrue(a.isFinishing)
    }

    @Test fun loginRefusals() = with(ScreenKit) {
        val a = start(LoginActivity::class.java)
        val phone = a.findViewById<EditText>(login_edi)
        val code = a.findViewById<EditText>(login_test_edi)
        tap(a, login_get_test_again)
        assertEquals("请输入手机号", toast())
        phone.setText("13900000001"); code.setText("000000")
        // This tap clears the agreement, so the login is refused. The next tap on it, after the
        // refusal, sets it back.
        tap(a, login_agree)
        tap(a, login_get_test_tv)
        assertEquals("请先同意服务协议和隐私协议", toast())
        tap(a, login_agree)
        phone.setText("")
        tap(a, login_get_test_tv)
        assertEquals("请输入手机号", toast())
        phone.setText("13900000001"); code.setText("")
        tap(a, login_get_test_tv)
        assertEquals("请输入验证码", toast())
        code.setText("000000")
        tap(a, login_get_test_tv)
        // A wrong code is checked by the server, so the refusal toast is awaited rather than read
        // at once.
        waitUntil { toast() == "验证码错误" }
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(prefs.getBoolean("is_login", false))
    }

    @Test fun feedback() = with(ScreenKit) {
        val a = start(FeedbackActivity::class.java)
        val e = a.findViewById<EditText>(activity_feedback_edi)
        // Content made only of whitespace is refused. Later, the padded text must show up in
        // server.feedbacks without its spaces.
        e.setText("  ")
        tap(a, activity_feedback_commit)
        waitUntil { toast() == "反馈内容不能为空" }
        assertFalse(a.isFinishing)
        val t = "拍照很好用" + System.nanoTime()
        e.setText(" $t ")
        tap(a, activity_feedback_commit)
        waitUntil { a.isFinishing }
        assertTrue(t in server.feedbacks)
    }
}
