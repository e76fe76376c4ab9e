package com.fenriro.sdk.gallery.ui

import com.fenriro.sdk.gallery.data.GalleryResource

/**
 * The pager side of a page: it keeps the selection for all pages.
 */
internal interface GalleryPagerCallback {
    fun setCurrentPage(page: GalleryPage)
    fun changeSelection(item: GalleryResource)
    fun clearSelections(items: List<GalleryResource>? = null)
    fun isSelected(item: GalleryResource): Boolean
}
