/*
 * Shows a five-page swipeable intro carousel and opens the main screen from its last page.
 * onCreate reports the app start to the push agent, sets the layout, installs the banner's
 * per-page binder and then hands the banner its image list. The binder picks which overlay text
 * each page shows and wires the start button to launch MainActivity and close this screen.
 */
package com.example.tapcamera.ui.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.tapcamera.R
import com.example.tapcamera.bean.BannerInfo
import com.example.tapcamera.ui.MainActivity
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble
import com.stx.xhb.androidx.XBanner
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : Activity() {

    // Filled only by loadData, so calling that again would append five more pages.
    var guideImages: MutableList<BannerInfo> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushAgent.getInstance(this).onAppStart()
        setContentView(R.layout.activity_guide)
        useBanner()//引导页轮播
        // useBanner runs first so the binder is in place when loadData passes the pages to the
        // banner.
        loadData()//引导页图片
    }

    /**
     * 引导页轮播
     */
    fun useBanner() {
        xbanner.loadImage(object : XBanner.XBannerAdapter {
            override fun loadBanner(
                banner: XBanner?, model: Any?, view: View, position: Int
            ) {
                val start = view.findViewById<TextView>(R.id.start)
                val open = view.findViewById<TextView>(R.id.tv_open)
                val image = view.findViewById<ImageView>(R.id.image)
                // The cast holds because loadData supplies only BannerInfo items.
                image.setImageResource((model as BannerInfo).img)

                // Positions are zero-based: the open label shows on the second page, and the start
                // button (position 4) shows only on the fifth and last page.
                if (position == 1) {
                    open.visibility = View.VISIBLE
                } else {
                    open.visibility = View.GONE
                }

                if (position == 4) {
                    start.visibility = View.VISIBLE
                } else {
                    start.visibility = View.GONE
                }
                // The handler is attached on every page, but the button is visible only on the
                // last one.
                start.clickNoDouble {
                    val intent =
                        Intent(this@GuideActivity, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the guide, so pressing back from MainActivity does not
                    // return here.
                    finish()
                }
            }
        })
    }

    /**
     * 引导页图片数据
     */
    fun loadData() {
        StatusBarUtil.transparencyBar(this)
        guideImages.add(BannerInfo(R.drawable.guide1))
        guideImages.add(BannerInfo(R.drawable.guide2))
        guideImages.add(BannerInfo(R.drawable.guide3))
        guideImages.add(BannerInfo(R.drawable.guide4))
        guideImages.add(BannerInfo(R.drawable.guide5))
        // item_banner must contain the start, tv_open and image views that the binder looks up by
        // id.
        xbanner.setBannerData(R.layout.item_banner, guideImages)
        xbanner.setPointsIsVisible(true)
    }

}
