/*
 * Shows a list of colour resource ids as checkable colour views, with at most one marked checked
 * via checkedIndex. A tap only reports the tapped resource id to onColorSelected. Checked state
 * changes only through select or resetSelection, which notify the old and new positions so their
 * bind updates isActivated.
 */
package com.fenriro.android.sdk.ve.timeline.captions.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsCheckableColorView
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.updateMargin

internal class CaptionsTextColorAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (color: Int) -> Unit
) : ListAdapter<Int, CaptionsTextColorAdapter.ColorViewHolder>(DIFF_CALLBACK) {

    /**
     * A value of -1 means nothing is checked; otherwise it is a position in currentList.
     */
    private var checkedIndex = -1

    val checkedColor: Int?
        get() = getItem(checkedIndex)

    val checkedColorIndex: Int
        get() = checkedIndex

    /**
     * Notifies the previous position before replacing it so that row rebinds with isActivated
     * false, then notifies the new position.
     */
    private fun setCheckedIndex(index: Int) {
        if (checkedIndex > -1) {
            notifyItemChanged(checkedIndex)
        }

        checkedIndex = index
        notifyItemChanged(checkedIndex)
    }

    /**
     * Uses the first position holding the given colour and falls back to 0 when it is absent. For
     * the list [a, b, c], select(b) checks 1, while select(x) checks 0.
     */
    fun select(color: Int) {
        val index = currentList.withIndex()
            .firstOrNull { (_, c) -> c == color }
            ?.index ?: 0

        setCheckedIndex(index)
    }

    /**
     * Does nothing on an empty list, so checkedIndex keeps its old value.
     */
    fun resetSelection() {
        if (currentList.isNotEmpty()) {
            setCheckedIndex(0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_text_captions_color, parent, false)

        view.updateMargin(left = itemMargin, right = itemMargin)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.onBind(currentList[position])
    }

    inner class ColorViewHolder(rootView: View) : AbstractViewHolder<Int>(rootView) {

        init {
            // The listener is set once per holder and reads the resource id stored in the tag by
            // onBind, so it reports whatever colour the holder currently shows.
            itemView.setOneFirePerIntervalClickListener {
                onColorSelected(it.tag as Int)
            }
        }

        override fun onBind(@ColorRes data: Int) {
            itemView.tag = data

            val colorItemView = itemView as CaptionsCheckableColorView
            val context = itemView.context
            colorItemView.color = ContextCompat.getColor(context, data)
            // indexOf finds the first occurrence, so if a colour appears twice, only its first
            // position can show as activated.
            itemView.isActivated = (currentList.indexOf(data) == checkedIndex)
        }
    }
}
