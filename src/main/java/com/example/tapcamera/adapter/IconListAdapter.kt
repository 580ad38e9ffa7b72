/*
 * Binds each Details item to a cell that shows one or two icons loaded through GlideEngine, the
 * item's name and a VIP badge, and highlights a single selected position. A click stores that
 * cell's position, rebinds every row so that only the selected cell gets the highlight background,
 * and passes the item's data to upImgListener.
 */
package com.example.tapcamera.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.tapcamera.R
import com.example.tapcamera.bean.Details
import com.example.tapcamera.utils.GlideEngine
import com.example.tapcamera.utils.Preference

class IconListAdapter(layoutResId: Int, data: List<Details>) : BaseQuickAdapter<Details, BaseViewHolder>(layoutResId, data) {
    /**
     * Runs on click with the item's isVip, its second icon path (empty when there is only one),
     * its id and its code; clicks do nothing here while it is null.
     */
    var upImgListener: ((isVip: Boolean?, resAni: String, aId: Int?, code: String) -> Unit)? = null
    /**
     * Selected layout position; -1 matches no row, so no cell is highlighted before the first
     * click.
     */
    var cPosion = -1

    var memberstatus by Preference("memberStatus", false)

    override fun convert(helper: BaseViewHolder?, item: Details?) {
        val img: ImageView? =helper?.getView(R.id.icon_img_items_img)
        val img2: ImageView? =helper?.getView(R.id.icon_img_items_img2)
        // For example, "a.png;b.gif" splits into two paths: a.png loads into the first view and
        // b.gif into the now-visible second view. A string without ';' loads whole into the first
        // view only.
        val names= item?.androidIcon?.split(";")
        //     获取item图片
        names ?.let {
            if (names.size>1){
                img2?.visibility=View.VISIBLE
                GlideEngine.createGlideEngine().loadShowImage(mContext, names[0], img!!)
                GlideEngine.createGlideEngine().loadShowImage(mContext, names[1], img2!!)
            }else {
                img2?.visibility=View.GONE
                GlideEngine.createGlideEngine().loadShowImage(mContext, item?.androidIcon, img!!)
            }
        }
        helper?.setText(R.id.icon_tv, item?.name)
        val imgVip: ImageView? =helper?.getView(R.id.icon_img_items_img_vip)
        //是否是vip 图
     if (item?.isVip!!)   imgVip?.visibility=View.VISIBLE else imgVip?.visibility=View.GONE
        //是否为选中图
        if (helper?.layoutPosition == cPosion) {
            img?.background = mContext.resources.getDrawable(R.drawable.items_check_bg)
        } else {
            // Resets the background and padding so that a recycled view from the previously
            // selected row loses its highlight.
            img?.setBackgroundResource(0)
            img?.setPadding(0, 0, 0, 0)
        }
        //点击切换动效图
        helper?.getView<RelativeLayout>(R.id.icon_img_items_root)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                initBg(helper)
                // Icon paths, id and code are read from data at the holder's position when the
                // click happens.
                val names=data[helper!!.layoutPosition].androidIcon!!.split(";")
                val resAni=if (names.size>1)names[1]  else ""
                upImgListener?.invoke(item?.isVip,resAni,data[helper!!.layoutPosition].id,data[helper!!.layoutPosition].code)

            }
        })
    }

    private fun initBg(helper: BaseViewHolder?) {
        // Storing the position and then rebinding every row lets convert move the highlight from
        // the old cell to the new one.
        cPosion = helper!!.layoutPosition
        notifyDataSetChanged()
    }
}
