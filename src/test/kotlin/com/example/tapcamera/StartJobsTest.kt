/*
 * Covers the start-up path and the main screen. This includes the timed welcome redirect and the
 * guide pager, the agreement and permission dialogs MainActivity shows, and the app info and
 * member data it fetches. It also covers photo picking into MeituActivity, the web and inform
 * screens, and the click events logged to the server. StartKit builds MainActivity with the
 * agreement flag and permissions set beforehand, advances the main-looper clock, and reads
 * drawables and clickable spans. Because the server is shared, checks on its events count from the
 * size or count seen before the action.
 */
package com.example.tapcamera

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.example.tapcamera.backend.BackendServer.Event
import com.example.tapcamera.ui.InformActivity
import com.example.tapcamera.ui.MainActivity
import com.example.tapcamera.ui.VipActivity
import com.example.tapcamera.ui.guide.GuideActivity
import com.example.tapcamera.ui.guide.WelcomeActivity
import com.example.tapcamera.ui.meitu.MeituActivity
import com.example.tapcamera.ui.set.WebActivity
import com.example.tapcamera.utils.RetrofitClient
import com.example.tapcamera.widget.PermissionDialog
import com.example.tapcamera.widget.ProtocolDialog
import com.jime.stu.bean.Appinfo
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.stx.xhb.androidx.XBanner
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

internal object StartKit {
    /**
     * These are the four runtime permissions that the permission dialog rows and the permission
     * request cover.
     */
    val perms = arrayOf(CAMERA, READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    /**
     * Advances only Robolectric's main-looper clock by ms, running the tasks due in that span; no
     * real time passes.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** MainActivity with the agreement stored or not, every permission granted but [missing]. */
    fun main(agreed: Boolean, vararg missing: String) = run {
        // The flag is committed before the activity is built, so the activity can read it as it
        // starts.
        prefs.edit().putBoolean("isShowAgreement", agreed).commit()
        shadowOf(app).grantPermissions(*perms)
        // Denying after granting all leaves exactly the missing ones denied; with none missing,
        // nothing is denied.
        shadowOf(app).denyPermissions(*missing)
        // setup runs create, start and resume, and the controller is returned so tests can pause
        // and resume it later.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    /**
     * Waits for the next started intent and fails unless its component class is cls.
     */
    fun started(a: Activity, cls: Class<*>) = nextStarted(a).also { assertEquals(cls.name, it.component?.className) }
    /**
     * Returns the resource id the ImageView's drawable was created from; if the view is not an
     * ImageView, the cast throws.
     */
    fun res(v: View?) = shadowOf((v as ImageView).drawable).createdFromResId
    /**
     * Maps the text each clickable span covers to that span, in order of start offset. If a text
     * occurs twice, only the later span is kept.
     */
    fun spans(tv: TextView) = (tv.text as Spanned).let { t ->
        t.getSpans(0, t.length, ClickableSpan::class.java).sortedBy { t.getSpanStart(it) }
            .associateBy { t.subSequence(t.getSpanStart(it), t.getSpanEnd(it)).toString() }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val server get() = Backend.server

    @Before fun up() { Backend.server }

    @Test fun welcomeLogsStart_routesToGuideThenMain_guidePagesLeadToMain(): Unit = StartKit.run {
        // Counts the start events already on the shared server, so only a new one satisfies the
        // wait below.
        val n = server.events.count { it.name == "启动" && it.type == "0" }
        val t0 = SystemClock.uptimeMillis()
        val w = start(WelcomeActivity::class.java)
        // Idles to 499 ms after the start time, and nothing may have been started yet. One more
        // millisecond must then start GuideActivity.
        idle(t0 + 499 - SystemClock.uptimeMillis())
        assertNull(shadowOf(w).nextStartedActivity)
        idle(1)
        assertEquals(GuideActivity::class.java.name, shadowOf(w).nextStartedActivity?.component?.className)
        assertTrue(w.isFinishing)
        waitUntil { server.events.count { it.name == "启动" && it.type == "0" } > n }
        // Once the start event has reached the server, a second welcome screen must open
        // MainActivity instead of the guide.
        val later = start(WelcomeActivity::class.java)
        idle(500)
        started(later, MainActivity::class.java)

        val g = start(GuideActivity::class.java)
        val banner = g.findViewById<XBanner>(R.id.xbanner)
        val pages = HashMap<Int, View>()
        // Each current item is measured and laid out at 1080x1920 so the pager creates its pages.
        // The pages are keyed by their image drawable, so the lookup does not rely on child order.
        for (i in 0..4) {
            banner.viewPager.currentItem = i
            banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            banner.layout(0, 0, 1080, 1920)
            for (c in 0 until banner.viewPager.childCount) banner.viewPager.getChildAt(c).let { pages[res(it.findViewById(R.id.image))] = it }
        }
        val guides = listOf(R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, R.drawable.guide5)
        assertEquals(5, banner.viewPager.adapter!!.count)
        assertEquals(guides.toSet(), pages.keys)
        // Only the second page may show tv_open, and only the fifth may show the start view.
        guides.forEachIndexed { i, id ->
            assertEquals("open $i", i == 1, pages[id]!!.findViewById<View>(R.id.tv_open).visibility == View.VISIBLE)
            assertEquals("start $i", i == 4, pages[id]!!.findViewById<View>(R.id.start).visibility == View.VISIBLE)
        }
        pages[R.drawable.guide5]!!.findViewById<View>(R.id.start).performClick()
        started(g, MainActivity::class.java)
        assertTrue(g.isFinishing)
    }

    @Test fun protocolSpansAndYes_thenPermissionDialog_requestAndGrantFetchesAppInfo(): Unit = StartKit.run {
        // With no agreement stored and every permission denied, the protocol dialog must show
        // first.
        val a = main(false, *perms).get()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d is ProtocolDialog && d.isShowing)
        val tv = d.findViewById<TextView>(R.id.agree_tv)
        val s = spans(tv)
        assertEquals(listOf("《隐私协议》", "《用户协议》"), s.keys.toList())
        // Each span must open WebActivity with its text, minus the brackets, as the title and a
        // fixed URL for its page.
        for ((k, page) in listOf("《隐私协议》" to "privateAgree", "《用户协议》" to "userAgree")) {
            s[k]!!.onClick(tv)
            val i = started(a, WebActivity::class.java)
            assertEquals(k.trim('《', '》'), i.getStringExtra("tittle"))
            assertEquals("http://cdn.app.example/beauty/$page.html", i.getStringExtra("url"))
        }
        // Accepting dismisses the dialog and stores isShowAgreement. With permissions missing, it
        // then opens the permission dialog, whose four rows all show icon_cha.
        d.findViewById<View>(R.id.yes).performClick()
        assertFalse(d.isShowing)
        assertTrue(prefs.getBoolean("isShowAgreement", false))
        val p = ShadowDialog.getLatestDialog()
        assertTrue(p is PermissionDialog && p.isShowing)
        for (row in listOf(R.id.permission_gary_paizhao, R.id.permission_gary_shipin, R.id.permission_gary_shebei, R.id.permission_gary_neicun))
            assertEquals(R.drawable.icon_cha, res(p.findViewById(row)))
        // The dialog button must request all four permissions with request code 1. The result is
        // then delivered by hand, with every entry 0, which is PERMISSION_GRANTED.
        p.findViewById<View>(R.id.permissin_to_set).performClick()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(1, req.requestCode)
        assertEquals(perms.toSet(), req.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*perms)
        a.onRequestPermissionsResult(1, perms, IntArray(perms.size))
        assertFalse(p.isShowing)
        // The grant leads to the app info fetch, which is seen as the privacy link the server
        // returns being stored.
        waitUntil { prefs.getString("privateAgree", "") == "${server.baseUrl}/page/privacy.html" }
    }

    // Membership: server.makeMember is never used here (it would last for the whole JVM run);
    // the member path is driven by the memberStatus preference instead.
    @Test fun appInfoStoresLinks_memberInfoStored_popPageOpensInform_bannerFollowsStatusOnResume(): Unit = StartKit.run {
        // memberStatus starts true, so the VIP banner is hidden until the member answer from the
        // server clears the flag.
        prefs.edit().putBoolean("memberStatus", true).commit()
        val c = main(true)
        val a = c.get()
        assertNull(ShadowDialog.getLatestDialog())
        val banner = a.findViewById<View>(R.id.main_to_vip_layout)
        assertEquals(View.GONE, banner.visibility)
        val b = server.baseUrl
        // This is the app info the server is expected to return. It must arrive as
        // InformActivity's msg extra, and its links and stime must be split into preferences.
        val info = Appinfo("$b/page/privacy.html", "$b/page/user.html", "$b/page/help.html", "$b/page/pay.html?paymentId=", 1000, true)
        assertEquals(info, started(a, InformActivity::class.java).getSerializableExtra("msg"))
        assertEquals(listOf(info.privateAgree, info.userAgree, info.useHelp, info.unlockurl),
            listOf("privateAgree", "userAgree", "useHelp", "unlockurl").map { prefs.getString(it, null) })
        assertEquals(1000L, prefs.getLong("stime", 0))
        // After the member answer sets memberStatus to false, the banner is checked after a pause
        // and resume, where its visibility must follow the stored status.
        waitUntil { !prefs.getBoolean("memberStatus", true) }
        c.pause().resume()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test fun galleryOpens_pickedPhotoOpensMeituWithItsUri(): Unit = StartKit.run {
        val a = main(false).get()
        a.findViewById<View>(R.id.main_meitu_bt).performClick()
        started(a, PictureSelectorActivity::class.java)
        val f = File(app.cacheDir, "pick.jpg")
        // Writes a real 8x8 JPEG so the picked file exists. The picker's result listener is then
        // called directly, as if that photo were chosen.
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { path = f.path; androidQToPath = f.path }))
        assertEquals(Uri.fromFile(f).toString(), started(a, MeituActivity::class.java).getStringExtra("uri"))
    }

    @Test fun webShowsTitleAndLoadsUrl(): Unit = StartKit.run {
        val url = "${server.baseUrl}/page/help.html"
        // The title comes from the tittle extra, and the WebView must load url unchanged.
        val a = start(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", url).putExtra("tittle", "使用帮助"))
        assertEquals("使用帮助", a.findViewById<TextView>(R.id.web_title).text.toString())
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test fun informShowsAppinfoAgreement_leadsToVipAndCloses(): Unit = StartKit.run {
        // Only userAgree is followed by this test; the other fields are arbitrary.
        val info = Appinfo("p", "${server.baseUrl}/page/user.html", "h", "u", 1000, true)
        val a = start(InformActivity::class.java, Intent(app, InformActivity::class.java).putExtra("msg", info))
        val tv = a.findViewById<TextView>(R.id.inform_tv)
        spans(tv)["《用户协议》"]!!.onClick(tv)
        assertEquals(info.userAgree, started(a, WebActivity::class.java).getStringExtra("url"))
        a.findViewById<View>(R.id.inform_to_vip).performClick()
        started(a, VipActivity::class.java)
        assertTrue(a.isFinishing)
    }

    @Test fun mainScreenEventsReachLogWithUserHeader(): Unit = StartKit.run {
        val n = server.events.size
        RetrofitClient.instance
        // Logged in after the client was built: the header follows the stored user id.
        prefs.edit().putString("user_id", "10001").commit()
        val a = main(false).get()
        val clicks = mapOf(R.id.main_meipai_bt to ("美拍按钮" to "主页美拍"), R.id.main_set to ("设置按钮" to "主页进入设置"),
            R.id.main_list_img_1 to ("进入美拍" to "主页点击艺术化"), R.id.main_list_img_2 to ("进入美拍" to "主页点击染发"),
            R.id.main_list_img_3 to ("进入美拍" to "主页点击修图"), R.id.main_list_img_4 to ("进入美拍" to "主页点击封面"),
            R.id.main_list_img_5 to ("进入美拍" to "主页点击滤镜"))
        // Click order does not matter, since containsAll below ignores order.
        clicks.keys.forEach { a.findViewById<View>(it).performClick() }
        // Each expected event has user id 10001, an empty second field, type "1", and a name and
        // detail from the click map. One more event is expected for entering the main screen.
        val want = (clicks.values + ("进入主页" to "进入主页")).map { Event("10001", "", "1", it.first, it.second) }
        // Only events after the first n are checked, so events from earlier tests cannot satisfy
        // the wait.
        waitUntil { server.events.drop(n).containsAll(want) }
    }
}
