/*
 * Handles a thumb tap by finding the resource's item view in the gallery grid and toggling its
 * selection through the pager callback, with a pulse when that view exists.
 */
package com.fenriro.sdk.gallery.ui

import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.GalleryResource

/**
 * A tap on a thumb: the thumb pulses and the resource's selection changes in the middle of it.
 */
internal class ResourcePreviewAction(private val fragment: GalleryFragment) : (GalleryResource) -> Unit {

    override fun invoke(resource: GalleryResource): Unit = with(fragment) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        val position = (recyclerView.adapter as GalleryAdapter).currentList.indexOf(resource)
        // A row without a bound view holder, such as one scrolled off screen, gets no pulse, but
        // its selection still changes at once.
        val thumbView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
        if (thumbView == null) {
            // With no pager callback set, the tap does nothing in either branch.
            galleryPagerCallback?.changeSelection(resource)
        } else {
            thumbView.performClickAnimation(CLICK_SCALE, { galleryPagerCallback?.changeSelection(resource) }, {})
        }
    }

    private companion object {
        const val CLICK_SCALE = 0.9f
    }
}
