package com.fenriro.sdk.gallery.ui

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.gallery.data.GalleryResource

/**
 * Resources are the same item by uri; a new validation result is a change whose payload is the new
 * resource.
 */
internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<GalleryResource>() {
    override fun areItemsTheSame(oldItem: GalleryResource, newItem: GalleryResource) =
        oldItem.sourceUri == newItem.sourceUri

    override fun areContentsTheSame(oldItem: GalleryResource, newItem: GalleryResource) =
        oldItem.validationResult == newItem.validationResult

    override fun getChangePayload(oldItem: GalleryResource, newItem: GalleryResource): Any = newItem
}
