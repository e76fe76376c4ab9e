/*
 * Shows typefaces in a RecyclerView, each row drawn in its own typeface, with the checked row
 * marked as activated. A click only passes the row's typeface to onTypefaceSelected and does not
 * move the check. The caller moves it by calling select or resetSelection. Each change of
 * checkedIndex redraws the old and new rows, and each bind compares the row's list index with
 * checkedIndex.
 */
package com.fenriro.android.sdk.ve.timeline.captions.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface

class CaptionsTextTypefaceAdapter(
    private val onTypefaceSelected: (TextOnVideoTypeface) -> Unit
) : ListAdapter<TextOnVideoTypeface, CaptionsTextTypefaceAdapter.TypefaceViewHolder>(DiffCallback()) {

    // -1 means no typeface is selected
    private var checkedIndex = -1
        set(value) {
            // Redraws the old row so it loses its activated state; this is skipped while nothing
            // is checked, because -1 is not a row position.
            if (field > -1) {
                notifyItemChanged(field)
            }
            field = value
            // This runs after the assignment, so onBind sees the new index and activates this row.
            notifyItemChanged(field)
        }

    val checkedTypefaceIndex: Int
        get() = checkedIndex

    /**
     * Gives an empty string when checkedIndex is -1 or past the end of the current list.
     */
    val currentFontName: String
        get() = currentList.getOrNull(checkedIndex)?.name ?: ""

    fun select(typeface: TextOnVideoTypeface) {
        // If the typeface is not in the list, this falls back to 0, so the first row is checked.
        // For example, with a list [A, B], select(C) checks A.
        checkedIndex = currentList.withIndex().find { it.value == typeface }?.index ?: 0
    }

    fun resetSelection() {
        // On an empty list the index is left as it is.
        if (currentList.isNotEmpty()) {
            checkedIndex = 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypefaceViewHolder =
        TypefaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_captions_typeface, parent, false))

    override fun onBindViewHolder(holder: TypefaceViewHolder, position: Int) {
        holder.onBind(currentList[position])
    }

    inner class TypefaceViewHolder(rootView: View) : AbstractViewHolder<TextOnVideoTypeface>(rootView) {

        init {
            itemView.setOneFirePerIntervalClickListener {
                // Reads the typeface from the tag set in onBind, so a recycled view reports the
                // item it was last bound to.
                onTypefaceSelected(it.tag as TextOnVideoTypeface)
            }
        }

        override fun onBind(data: TextOnVideoTypeface) {
            itemView.tag = data
            with (itemView as AppCompatTextView) {
                typeface = data.typeface
                text = data.name
                // indexOf finds the first equal entry, so if the list holds duplicates only the
                // first of them can be activated.
                isActivated = currentList.indexOf(data) == checkedIndex
            }
        }
    }

    /**
     * Both checks use equals, so an item with any changed field counts as a different item and is
     * replaced rather than updated in place.
     */
    private class DiffCallback : DiffUtil.ItemCallback<TextOnVideoTypeface>() {

        override fun areItemsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface): Boolean =
            oldItem == newItem

        override fun areContentsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface): Boolean =
            oldItem == newItem
    }
}
