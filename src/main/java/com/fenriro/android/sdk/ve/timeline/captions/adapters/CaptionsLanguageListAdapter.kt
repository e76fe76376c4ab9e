/*
 * Shows caption languages as rows with a text label and a checkbox, and passes the tapped row's
 * item to itemSelected. DiffCallback treats rows with the same captionsLanguage as the same item.
 * When only isSelected differs between old and new, it emits a true payload, so the payload bind
 * updates just the checkbox instead of rebinding the row. The full bind sets the label, sets the
 * checkbox and attaches the click listener.
 */
package com.fenriro.android.sdk.ve.timeline.captions.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.captions.data.CaptionsLanguageSelectionItem
import com.fenriro.android.sdk.ve.timeline.databinding.CaptionsLanguageListItemBinding

class CaptionsLanguageListAdapter(val itemSelected: (CaptionsLanguageSelectionItem) -> Unit) : ListAdapter<CaptionsLanguageSelectionItem, CaptionsLanguageListAdapter.ItemViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = CaptionsLanguageListItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * An empty payload list goes to super, which runs the two-argument bind. A true payload,
     * produced by getChangePayload when only isSelected changed, refreshes just the checkbox.
     */
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        when {
            payloads.isEmpty() -> super.onBindViewHolder(holder, position, payloads)
            payloads[0] == true -> holder.bindSelectedState(getItem(position).isSelected)
        }
    }

    /**
     * Row identity is the captionsLanguage value alone, while content equality compares whole
     * items. So changing the selection of the same language is an update, not a remove-and-insert.
     */
    private class DiffCallback : DiffUtil.ItemCallback<CaptionsLanguageSelectionItem>() {

        override fun areItemsTheSame(
            oldItem: CaptionsLanguageSelectionItem,
            newItem: CaptionsLanguageSelectionItem
        ): Boolean {
            return oldItem.captionsLanguage == newItem.captionsLanguage
        }

        override fun areContentsTheSame(
            oldItem: CaptionsLanguageSelectionItem,
            newItem: CaptionsLanguageSelectionItem
        ): Boolean {
            return oldItem == newItem
        }

        /**
         * Returns true only when isSelected flips. If the items differ in some other field while
         * isSelected stays the same, null is returned, the payload list arrives empty and the full
         * bind runs.
         */
        override fun getChangePayload(
            oldItem: CaptionsLanguageSelectionItem,
            newItem: CaptionsLanguageSelectionItem
        ): Any? {
            return if (oldItem.isSelected != newItem.isSelected)
                true
            else
                null
        }
    }

    inner class ItemViewHolder(private val binding: CaptionsLanguageListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CaptionsLanguageSelectionItem) {
            binding.apply {
                languageTV.setText(item.captionsLanguage.resId)
                checkBox.isChecked = item.isSelected
                // The listener looks up the current item at click time, so a payload-only update
                // is reflected in the isSelected value passed to the callback.
                root.setOnClickListener {
                    // adapterPosition is NO_POSITION while the holder has no adapter position, for
                    // example during removal, so taps at that moment are dropped.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        itemSelected(getItem(position))
                    }
                }
            }
        }

        fun bindSelectedState(isSelected: Boolean) {
            binding.checkBox.isChecked = isSelected
        }
    }

}
