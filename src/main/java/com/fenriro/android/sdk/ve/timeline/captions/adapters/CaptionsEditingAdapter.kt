/*
 * Shows caption segments as editable RecyclerView rows, where the selected row is focused and
 * shows a play button. Text the user types is not written back to the items. It is kept in a map
 * keyed by CaptionsData, shown again whenever a row is rebound, and read by the host through
 * mapOfChanges. DiffCallback matches rows by their start and end times and emits two boolean flags
 * per change, which the payload bind uses to refresh only the selection or play state instead of
 * the whole row.
 */
package com.fenriro.android.sdk.ve.timeline.captions.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsEditingData
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsEditingListItemBinding
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.ext.afterTextChangedByUser
import com.fenriro.sdk.core.ext.hideKeyboard
import com.fenriro.sdk.core.ext.setTextWithoutTriggeringTextWatcher
import com.fenriro.sdk.veui.captions.CaptionsData

class CaptionsEditingAdapter(
    val selectItem: (CaptionsEditingData) -> Unit,
    val playCaption: () -> Unit
) : ListAdapter<CheckableData<CaptionsEditingData>, CaptionsEditingAdapter.ItemViewHolder>(
    DiffCallback()
) {

    /**
     * Holds pending edits per caption so they survive view recycling, and a later edit to the same
     * key replaces the earlier one.
     */
    private val _mapOfChanges = mutableMapOf<CaptionsData, String>()
    /**
     * Returns the same map object as a read-only view, so it reflects edits made after it was
     * read.
     */
    val mapOfChanges: Map<CaptionsData, String>
        get() {
            return _mapOfChanges
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            CaptionsEditingListItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With fewer than two payloads, including none, the call goes to super, which does a full
        // bind. With two or more, each payload list is checked: for example,
        // [[true,false],[false,true]] refreshes both selection and play state, while two
        // [false,false] entries refresh nothing.
        if (payloads.size < SIZE_OF_PAYLOADS) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (payloads.any { (it as? List<*>)?.getOrNull(0) == true }) {
                holder.bindSelectedState(getItem(position).checked)
            }
            if (payloads.any { (it as? List<*>)?.getOrNull(1) == true }) {
                holder.bindPlayState(getItem(position).data.isPlaying)
            }
        }
    }

    inner class ItemViewHolder(val binding: CaptionsEditingListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: CheckableData<CaptionsEditingData>) {
            with(binding) {
                // A pending edit takes precedence over the caption's own text, so a recycled row
                // shows what the user typed.
                captionsSegment.setTextWithoutTriggeringTextWatcher(
                    if (_mapOfChanges.containsKey(item.data.captionsData)) _mapOfChanges[item.data.captionsData]
                    else item.data.captionsData.text
                )
                captionsSegment.afterTextChangedByUser {
                    // The lambda captures this bound item, so the edit is keyed to the caption the
                    // row showed when it was bound.
                    _mapOfChanges[item.data.captionsData] = it
                }
                bindSelectedState(item.checked)
                bindPlayState(item.data.isPlaying)

                root.setOnClickListener {
                    selectItem(item.data)
                }
                captionsSegment.setOnClickListener {
                    selectItem(item.data)
                }
                // playCaption is given no item, and the button is visible only on the selected
                // row.
                playButton.setOnClickListener {
                    playCaption()
                }
            }
        }

        fun bindSelectedState(isSelected: Boolean) {
            with(binding) {
                // Deselecting drops focus and hides the keyboard. Selecting focuses the field and
                // puts the cursor at the end of the text.
                if (!isSelected) {
                    captionsSegment.clearFocus()
                    hideKeyboard(binding.root.context, captionsSegment)
                } else {
                    captionsSegment.requestFocus()
                    captionsSegment.setSelection(captionsSegment.text.length)
                }
                // Only the selected row's text field can take focus by touch.
                captionsSegment.isFocusableInTouchMode = isSelected
                playButton.visibility = if (isSelected) View.VISIBLE else View.GONE
                root.setBackgroundColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        if (isSelected) R.color.tuna else R.color.transparent
                    )
                )
                captionsSegment.setTextColor(
                    ContextCompat.getColor(
                        root.context,
                        if (isSelected) R.color.white else R.color.white_a50
                    )
                )
            }
        }

        fun bindPlayState(isPlaying: Boolean) {
            with(binding) {
                playButton.setImageResource(if (isPlaying) R.drawable.ic_captions_stop_small else R.drawable.ic_captions_play_small)
            }
        }
    }

    private class DiffCallback :
        DiffUtil.ItemCallback<CheckableData<CaptionsEditingData>>() {
        override fun areItemsTheSame(
            oldItem: CheckableData<CaptionsEditingData>,
            newItem: CheckableData<CaptionsEditingData>
        ): Boolean {
            // Identity depends only on the time range, so two captions with equal start and end
            // times count as the same row.
            return (oldItem.data.captionsData.endTime == newItem.data.captionsData.endTime
                    && oldItem.data.captionsData.startTime == newItem.data.captionsData.startTime)
        }

        override fun areContentsTheSame(
            oldItem: CheckableData<CaptionsEditingData>,
            newItem: CheckableData<CaptionsEditingData>
        ): Boolean {
            return oldItem == newItem
        }

        // Payload flags: [selection changed, play state changed]
        override fun getChangePayload(
            oldItem: CheckableData<CaptionsEditingData>,
            newItem: CheckableData<CaptionsEditingData>
        ): Any? {
            // Selection takes priority when both change: a row whose checked and isPlaying both
            // flip gets only [true,false]. A change to anything else, such as the text, yields
            // [false,false].
            return when {
                oldItem.checked != newItem.checked -> listOf(true, false)
                oldItem.data.isPlaying != newItem.data.isPlaying -> listOf(false, true)
                else -> listOf(false, false)
            }
        }
    }

    companion object {
        private const val SIZE_OF_PAYLOADS = 2
    }
}
