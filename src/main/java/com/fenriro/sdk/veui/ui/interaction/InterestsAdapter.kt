/*
 * Shows interest suggestions in a list that is diffed by interest text. Each row shows the
 * interest's text, and a tap passes the whole InterestData bound to that row to the click
 * callback.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.veui.databinding.ItemInterestBinding
import com.fenriro.sdk.veui.domain.InterestData

/**
 * The interests found for the typed text; a tap hands the interest to [onInterestClick].
 */
internal class InterestsAdapter(
    private val onInterestClick: (InterestData) -> Unit
) : ListAdapter<InterestData, InterestsAdapter.ViewHolder>(INTEREST_DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInterestBinding.inflate(parent.context.getLayoutInflater(), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val interest = getItem(position)
        holder.binding.interestEditView.text = interest.interest
        // The listener is set again on every bind, so a recycled row always reports the interest
        // it shows now.
        holder.binding.root.setOnClickListener { onInterestClick(interest) }
    }

    class ViewHolder(val binding: ItemInterestBinding) : RecyclerView.ViewHolder(binding.root)
}

private val INTEREST_DIFF = object : DiffUtil.ItemCallback<InterestData>() {
    // Rows with the same interest text count as the same row, so a new result list that keeps a
    // text updates or moves that row instead of replacing it.
    override fun areItemsTheSame(oldItem: InterestData, newItem: InterestData) = oldItem.interest == newItem.interest
    override fun areContentsTheSame(oldItem: InterestData, newItem: InterestData) = oldItem == newItem
}
