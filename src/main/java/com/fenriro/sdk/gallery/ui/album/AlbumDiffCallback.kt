package com.fenriro.sdk.gallery.ui.album

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.gallery.data.Album

/**
 * Albums are the same row when they have the same title; their contents differ when any field does.
 */
internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Album>() {
    override fun areItemsTheSame(oldItem: Album, newItem: Album) = oldItem.title == newItem.title
    override fun areContentsTheSame(oldItem: Album, newItem: Album) = oldItem == newItem
}
