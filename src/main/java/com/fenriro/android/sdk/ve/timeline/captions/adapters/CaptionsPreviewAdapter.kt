/*
 * Lists caption segments and shows each one's checked state as full white text or as white_a50
 * text. Rows are matched by their CaptionsData, and a change limited to the checked flag arrives
 * as a true payload that only recolours the text. The last row gets a bottom margin of
 * heightOfList minus its measured text height minus twice the vertical padding. That pads the list
 * so the final segment can sit at the top. Every full bind first resets the margins to zero.
 */
package com.fenriro.android.sdk.ve.timeline.captions.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsPreviewListItemBinding
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.veui.captions.CaptionsData

class CaptionsPreviewAdapter(private val heightOfList: Int) : ListAdapter<CheckableData<CaptionsData>, CaptionsPreviewAdapter.ItemViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = CaptionsPreviewListItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Holders are recycled, so a holder that once showed the last row may be reused higher up.
        // Clearing its margin here stops that extra space from appearing mid-list.
        holder.itemView.setVerticalMargins(0, 0)
        if (position == itemCount - 1) {
            val textViewHeight = getTextViewHeight(holder.binding.captionsSegment, getItem(position).data.text)
            val paddingVertical = holder.binding.root.context.resources.getDimension(R.dimen.captions_preview_padding_vertical).toInt()
            // Example: with heightOfList 600, a text height of 40 and padding 10, the bottom
            // margin is 600 − 40 − 20 = 540.
            holder.itemView.setVerticalMargins(0,  heightOfList - textViewHeight - paddingVertical * 2)
        }
        holder.bind(getItem(position))
    }

    /**
     * Sets the text on the holder's own TextView and measures it with MeasureSpec 0, meaning
     * UNSPECIFIED, in both directions. The result is the text's natural height with no width
     * limit, which bind then overwrites with the same text.
     */
    private fun getTextViewHeight(textView: TextView, text: String): Int {
        textView.text = text
        textView.measure(0, 0)
        return textView.measuredHeight
    }

    /**
     * Only acts when the layout params are MarginLayoutParams; otherwise nothing changes. Left and
     * right margins are always set to 0.
     */
    private fun View.setVerticalMargins(topMargin: Int, bottomMargin: Int) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            setMargins(0, topMargin, 0 , bottomMargin)
            this@setVerticalMargins.requestLayout()
        }
    }


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        when {
            payloads.isEmpty() -> super.onBindViewHolder(holder, position, payloads)
            payloads[0] == true -> holder.bindSelectedState(getItem(position).checked)
        }
    }

    /**
     * Identity is the wrapped CaptionsData, and the payload is true only when the checked flag
     * changed between old and new.
     */
    private class DiffCallback : DiffUtil.ItemCallback<CheckableData<CaptionsData>>() {

        override fun areItemsTheSame(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Boolean {
            return oldItem.data == newItem.data
        }

        override fun areContentsTheSame(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Boolean {
            return oldItem == newItem
        }

        override fun getChangePayload(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Any? {
            return if (oldItem.checked != newItem.checked)
                true
            else
                null
        }
    }

    inner class ItemViewHolder(val binding: CaptionsPreviewListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CheckableData<CaptionsData>) {
            binding.apply {
                captionsSegment.text = item.data.text
                bindSelectedState(item.checked)
            }
        }

        fun bindSelectedState(isSelected: Boolean) {
            val context = binding.root.context
            binding.captionsSegment.setTextColor(ContextCompat.getColor(context, if(isSelected) R.color.white else R.color.white_a50))
        }
    }

}
