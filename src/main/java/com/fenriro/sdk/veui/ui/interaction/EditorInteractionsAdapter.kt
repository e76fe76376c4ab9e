/*
 * Feeds a RecyclerView with a fixed list of interaction kinds, one square icon tile for each. Each
 * bound tile gets its icon from iconOf, the kind's name as its content description and a click
 * listener that hands the kind to the caller's callback. The adapter keeps no selection or other
 * state of its own.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.ItemInteractionBinding
import com.fenriro.sdk.veui.domain.InteractionOnVideoType

/**
 * The interaction kinds the editor offers, each a square tile of [itemSize] pixels; a tap hands
 * the kind to [onItemClick].
 */
internal class EditorInteractionsAdapter(
    private val itemSize: Int,
    private val items: List<InteractionOnVideoType>,
    private val onItemClick: (InteractionOnVideoType) -> Unit
) : RecyclerView.Adapter<EditorInteractionsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemInteractionBinding.inflate(parent.context.getLayoutInflater(), parent, false)
        // Inflating with the parent but without attaching gives the root the parent's kind of
        // layout params; these are reused with their width and height overwritten, so the tile's
        // size comes from itemSize rather than from the item layout.
        binding.root.layoutParams = binding.root.layoutParams.apply {
            width = itemSize
            height = itemSize
        }
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = items[position]
        // The listener is replaced on every bind, so a recycled tile always reports the kind now
        // bound to its position.
        holder.binding.root.apply {
            setImageResource(iconOf(type))
            contentDescription = type.name
            setOnClickListener { onItemClick(type) }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The when covers every InteractionOnVideoType, so a new kind will not compile until it is
     * given an icon here.
     */
    private fun iconOf(type: InteractionOnVideoType): Int = when (type) {
        InteractionOnVideoType.POLL -> R.drawable.ic_interaction_poll
        InteractionOnVideoType.INTEREST -> R.drawable.ic_interaction_interest
        InteractionOnVideoType.QUIZ -> R.drawable.ic_interaction_quiz
        InteractionOnVideoType.QUESTION -> R.drawable.ic_interaction_question
    }

    class ViewHolder(val binding: ItemInteractionBinding) : RecyclerView.ViewHolder(binding.root)
}
