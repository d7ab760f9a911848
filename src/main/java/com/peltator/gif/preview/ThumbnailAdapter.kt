/*
 * Adapters for the preview's two image strips: ThumbnailAdapter loads each path with Glide into an
 * item whose layout root must itself be an ImageView. IndicatorAdapter adds one highlighted
 * position on top of it. SpaceItemDecoration puts the given pixels to the right of every item.
 */
package com.peltator.gif.preview

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.peltator.gif.GlideApp
import com.peltator.gif.R

open class ThumbnailAdapter(private var paths: ArrayList<String>, private val layout: Int = R.layout.item_thumbnail) :
    RecyclerView.Adapter<ThumbnailAdapter.Holder>() {
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    /**
     * The cast throws ClassCastException if the layout's root is not an ImageView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false) as ImageView)

    override fun getItemCount() = paths.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        GlideApp.with(holder.image).load(paths[position]).into(holder.image)
    }

    fun setNewData(list: ArrayList<String>) {
        // Keeps the caller's list itself, then redraws every row.
        paths = list
        notifyDataSetChanged()
    }
}

class IndicatorAdapter(paths: ArrayList<String>) : ThumbnailAdapter(paths, R.layout.item_indicator) {
    /**
     * -1 highlights nothing; selectItem redraws all rows so the old highlight clears.
     */
    private var selected = -1

    override fun onBindViewHolder(holder: Holder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.image.isSelected = position == selected
    }

    fun selectItem(index: Int) {
        selected = index
        notifyDataSetChanged()
    }
}

class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = space
    }
}
