package com.fenriro.sdk.veui.ui.text

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R

/**
 * The text colours as circles; the checked one is drawn with a ring. A click hands the colour
 * resource to onColorSelected.
 */
internal class EditorTextColorAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (Int) -> Unit
) : ListAdapter<Int, EditorTextColorAdapter.ColorViewHolder>(DIFF) {

    var checkedColorIndex = 0
        private set

    fun select(colorRes: Int) {
        val index = currentList.indexOf(colorRes)
        if (index == -1 || index == checkedColorIndex) return
        val previous = checkedColorIndex
        checkedColorIndex = index
        notifyItemChanged(previous)
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.editor_text_color_item_size)
        val view = View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size).apply {
                setMargins(itemMargin, 0, itemMargin, 0)
            }
        }
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val colorRes = getItem(position)
        val context = holder.itemView.context
        holder.itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(context, colorRes))
            if (position == checkedColorIndex) {
                setStroke(
                    context.resources.getDimensionPixelSize(R.dimen.editor_text_color_item_stroke),
                    ContextCompat.getColor(context, R.color.text_on_video_mainGray)
                )
            }
        }
        holder.itemView.isSelected = position == checkedColorIndex
        holder.itemView.setOnClickListener { onColorSelected(colorRes) }
    }

    class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Int>() {
            override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
            override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        }
    }
}
