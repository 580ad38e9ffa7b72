/*
 * Robolectric tests of the finer editor and camera rules: how icon rows show frames, VIP badges
 * and the selection; how a category list maps to tabs; which errors show the blur; and how a
 * preview size maps to an aspect ratio. Category lists are fed straight in through handleEvent
 * with message code 0, and error messages with code 2, without going through the server.
 */
package com.example.tapcamera

import android.view.View
import android.widget.ImageView
import androidx.camera.core.AspectRatio
import com.aleyn.mvvm.event.Message
import com.aleyn.mvvm.network.ResponseThrowable
import com.example.tapcamera.R.id.*
import com.example.tapcamera.bean.CategoryInfo
import com.example.tapcamera.bean.Details
import com.example.tapcamera.bean.Types
import com.example.tapcamera.ui.meipai.CamerAtivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    @Before fun up() { Backend.server; ScreenKit.cam.unbindAll() }

    /**
     * Image view of row i of the icon list, img by default.
     */
    private fun rowImg(a: android.app.Activity, i: Int, id: Int = icon_img_items_img) =
        ScreenKit.row(a, activity_meitu_list_icon_recyc, i).findViewById<ImageView>(id)
    /**
     * Builds a Types with one non-VIP detail per name, ids from 90 and codes "x" plus the name.
     */
    private fun type(name: String, vararg d: String) =
        Types(name, name, d.mapIndexed { i, n -> Details(90 + i, "x$n", n, null, false) }.toMutableList())
    private fun tab(a: android.app.Activity, i: Int) = a.findViewById<TabLayout>(activity_meitu_bottom_tablayout).getTabAt(i)!!.select()

    /**
     * Frame rows show a second image that is opaque at the centre of the thumbnail and transparent
     * at the centre of the frame; art rows hide it, and the selection background follows the last
     * tap and clears on a tab switch.
     */
    @Test fun iconRowsSplitFramesMarkVipAndSelection() = with(ScreenKit) {
        val a = editor()
        tap(a, activity_meitu_fengmian_layout)
        waitUntil { rowImg(a, 0).drawable != null && rowImg(a, 0, icon_img_items_img2).drawable != null }
        assertTrue(rowImg(a, 0, icon_img_items_img2).visibility == View.VISIBLE)
        // ushr 24 keeps only the alpha byte: 255 opaque, 0 transparent.
        assertEquals(255, colour(rowImg(a, 0), true)!! ushr 24)
        assertEquals(0, colour(rowImg(a, 0, icon_img_items_img2), true)!! ushr 24)
        assertEquals(View.GONE, rowImg(a, 0, icon_img_items_img_vip).visibility)
        tap(a, activity_meitu_bottom_check_sure)

        tap(a, activity_meitu_yishuhua_layout)
        assertEquals(View.GONE, rowImg(a, 0, icon_img_items_img2).visibility)
        tap(row(a, activity_meitu_list_icon_recyc, 1).findViewById(icon_img_items_root))
        assertNotNull(rowImg(a, 1).background)
        assertNull(rowImg(a, 0).background)
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        assertNull(rowImg(a, 1).background)
        tab(a, 1)
        // Both effects on the second art tab carry the VIP badge.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), (0..1).map { rowImg(a, it, icon_img_items_img_vip).visibility })
        assertNull(rowImg(a, 0).background)
    }

    /**
     * A repeated type name B keeps its first tab position but only the later details (b2), and an
     * empty name becomes Notab.
     */
    @Test fun categoryMapsKeepOrderNameNotabAndHideOneTabStrip() = with(ScreenKit) {
        val a = editor()
        a.handleEvent(Message(0, listOf(CategoryInfo("滤镜", listOf(type("B", "b1"), type("", "n1"), type("A", "a1"), type("B", "b2"))),
            CategoryInfo("染发", listOf(type("R", "r1"))))))
        tap(a, activity_meitu_lvjing_layout)
        assertEquals(listOf("B", "Notab", "A"), tabs(a))
        assertEquals(listOf("b2"), names(a))
        // With several tabs the strip shows and resetImg_recycle hides; with one tab it is the
        // other way round.
        assertTrue(shown(a, activity_meitu_bottom_tablayout_layout) && !shown(a, resetImg_recycle))
        tab(a, 1)
        assertEquals(listOf("n1"), names(a))
        tap(a, activity_meitu_bottom_check_sure)
        tap(a, activity_meitu_hairdressing_layout)
        assertEquals(listOf("R"), tabs(a))
        assertTrue(!shown(a, activity_meitu_bottom_tablayout_layout) && shown(a, resetImg_recycle))

        val c = start(CamerAtivity::class.java)
        waitUntil { runCatching { c.tabForIconForFengMian }.isSuccess }
        // The camera screen maps categories the same way: an empty name becomes Notab, in order.
        c.handleEvent(Message(0, listOf(CategoryInfo("封面", listOf(type("", "f1"), type("Y", "y1"))))))
        tap(c, activity_meitu_fengmian_layout)
        assertEquals(listOf("Notab", "Y"), tabs(c))
        assertTrue(shown(c, activity_meitu_bottom_tablayout_layout))
        tab(c, 1)
        assertEquals(listOf("y1"), c.iconListAdapter.data.map { it.name })
    }

    /**
     * A VIP refusal outside art shows the blur without the art banner; a tab switch hides the
     * blur, and another error shows neither the blur nor a frame.
     */
    @Test fun vipRefusalOutsideArtHidesArtBannerAndOtherErrorsShowNoBlur() = with(ScreenKit) {
        val a = editor()
        tap(a, activity_meitu_hairdressing_layout)
        tab(a, 1)
        tap(row(a, activity_meitu_list_icon_recyc, 0).findViewById(icon_img_items_root))
        waitUntil { shown(a, BlurLayout) }
        assertFalse(shown(a, art_vip_layout))
        tab(a, 0)
        assertFalse(shown(a, BlurLayout))
        a.handleEvent(Message(2, ResponseThrowable(404, "未找到该效果")))
        assertFalse(shown(a, BlurLayout) || shown(a, fengmian_biankuang))
    }

    /**
     * aspectRatio is private, so it is called through reflection.
     */
    @Test fun aspectRatioPicksNearestOfFourThreeAndSixteenNine() {
        val c = Robolectric.buildActivity(CamerAtivity::class.java).get()
        val m = CamerAtivity::class.java.getDeclaredMethod("aspectRatio", Int::class.java, Int::class.java).apply { isAccessible = true }
        val r = { w: Int, h: Int -> m.invoke(c, w, h) as Int }
        // Orientation does not matter: 480 × 640 and 640 × 480 both give 4:3.
        assertEquals(AspectRatio.RATIO_4_3, r(480, 640))
        assertEquals(AspectRatio.RATIO_4_3, r(640, 480))
        assertEquals(AspectRatio.RATIO_16_9, r(540, 1170))
        assertEquals(AspectRatio.RATIO_16_9, r(1920, 1080))
        // The split lies at 1.5556, halfway between 4:3 (1.333) and 16:9 (1.778): 1399 / 900 ≈
        // 1.554 gives 4:3, while 1401 / 900 ≈ 1.557 gives 16:9.
        assertEquals(AspectRatio.RATIO_4_3, r(900, 1399))
        assertEquals(AspectRatio.RATIO_16_9, r(900, 1401))
    }
}
