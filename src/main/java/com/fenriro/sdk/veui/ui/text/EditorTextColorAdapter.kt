/*
 * Lists text colour resources as checkable circles and tracks which position is checked. select
 * moves the check and rebinds only the two affected rows. A click only reports the colour
 * resource, so checkedColorIndex changes only through select.
 */
package com.fenriro.sdk.veui.ui.text

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.databinding.ItemTextEditorColorBinding
import com.fenriro.sdk.veui.ui.widget.CheckableColorView

/**
 * The text colours as circles (item_text_editor_color); the checked one is drawn with a ring. A click hands the colour
 * resource to onColorSelected.
 */
internal class EditorTextColorAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (Int) -> Unit
) : ListAdapter<Int, EditorTextColorAdapter.ColorViewHolder>(DIFF) {

    /**
     * Index into currentList of the checked colour; it starts at the first colour.
     */
    var checkedColorIndex = 0
        private set

    fun select(colorRes: Int) {
        val index = currentList.indexOf(colorRes)
        // A colour not in the list, or one already checked, changes nothing. With colours [a, b,
        // c] checked at 0, select(c) sets the index to 2 and rebinds rows 0 and 2.
        if (index == -1 || index == checkedColorIndex) return
        val previous = checkedColorIndex
        checkedColorIndex = index
        notifyItemChanged(previous)
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        // Inflating against the parent gives RecyclerView layout params, which are margin params,
        // so the cast below holds; the side margins space the circles apart.
        val view = ItemTextEditorColorBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
        (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(itemMargin, 0, itemMargin, 0)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val colorRes = getItem(position)
        // Relies on the item layout's root being a CheckableColorView.
        val view = holder.itemView as CheckableColorView
        view.color = ContextCompat.getColor(view.context, colorRes)
        // The theme's checkable background draws the ring of the checked colour.
        view.isActivated = position == checkedColorIndex
        view.setOnClickListener { onColorSelected(colorRes) }
    }

    class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Int>() {
            override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
            override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        }
    }
}
