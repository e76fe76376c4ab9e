package com.fenriro.sdk.gallery.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Validates the items shown once the grid stops scrolling.
 */
internal class GalleryScrollListener(private val fragment: GalleryFragment) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        fragment.galleryViewModel.validateResources(first..layoutManager.findLastVisibleItemPosition())
    }
}
