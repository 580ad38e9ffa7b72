// Stand-in for the list-adapter helper library's adapter (com.chad.library.adapter.base, 2.x calls).
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) :
    RecyclerView.Adapter<K>() {

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    var data: MutableList<T> = data?.toMutableList() ?: ArrayList()
    lateinit var mContext: Context
    private var itemClick: OnItemClickListener? = null

    abstract fun convert(helper: K?, item: T?)

    fun replaceData(list: Collection<T>) {
        data = list.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) { itemClick = listener }

    /**
     * Counts only the data items; the library also counts header, footer, empty and load-more
     * views, which this stub lacks.
     */
    override fun getItemCount() = data.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        val holder = BaseViewHolder(LayoutInflater.from(mContext).inflate(layoutResId, parent, false)) as K
        holder.itemView.setOnClickListener { itemClick?.onItemClick(this, it, holder.layoutPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])
}
