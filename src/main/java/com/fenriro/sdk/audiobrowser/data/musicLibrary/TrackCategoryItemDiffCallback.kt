/*
 * DiffUtil callback for category lists: an equal id counts as the same cell, and values that are
 * equal by equals need no rebind.
 */
package com.fenriro.sdk.audiobrowser.data.musicLibrary

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.audiobrowser.domain.TrackCategory

/**
 * Categories are the same item when their ids match.
 */
class TrackCategoryItemDiffCallback : DiffUtil.ItemCallback<TrackCategory>() {
    override fun areItemsTheSame(oldItem: TrackCategory, newItem: TrackCategory) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: TrackCategory, newItem: TrackCategory) = oldItem == newItem
}
