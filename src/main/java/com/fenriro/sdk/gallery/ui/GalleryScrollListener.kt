package com.fenriro.sdk.gallery.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Validates the items on the screen whenever the grid scrolls or lays out a new list (RecyclerView
 * reports a scroll of 0, 0 after such a layout).
 */
internal class GalleryScrollListener(private val fragment: GalleryFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        fragment.galleryViewModel.validateResources(first..layoutManager.findLastVisibleItemPosition())
    }
}
