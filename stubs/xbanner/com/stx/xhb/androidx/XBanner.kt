// Stand-in for the banner view library (com.stx.xhb.androidx.XBanner): swipeable pages on the
// androidx ViewPager, one per item, with a row of page dots.
package com.stx.xhb.androidx

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class XBanner(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface XBannerAdapter {
        fun loadBanner(banner: XBanner?, model: Any?, view: View, position: Int)
    }

    val viewPager = ViewPager(context)
    private val points = LinearLayout(context)
    private var loader: XBannerAdapter? = null

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(points, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 40 })
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showPoint(position)
        })
    }

    fun loadImage(adapter: XBannerAdapter) { loader = adapter }

    fun setPointsIsVisible(visible: Boolean) { points.visibility = if (visible) VISIBLE else GONE }

    fun setBannerData(layoutResId: Int, models: List<Any?>) {
        points.removeAllViews()
        models.forEach { _ -> points.addView(View(context), LinearLayout.LayoutParams(16, 16).apply { setMargins(8, 0, 8, 0) }) }
        // Pages here move only when swiped, because this stub has no timer; XBanner itself turns
        // its pages automatically by default.
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = models.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = LayoutInflater.from(context).inflate(layoutResId, container, false)
                loader?.loadBanner(this@XBanner, models[position], page, position)
                container.addView(page)
                return page
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        showPoint(viewPager.currentItem)
    }

    private fun showPoint(current: Int) {
        for (i in 0 until points.childCount) points.getChildAt(i).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (i == current) 0xFFF6D820.toInt() else Color.LTGRAY)
        }
    }
}
