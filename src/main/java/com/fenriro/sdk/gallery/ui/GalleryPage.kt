package com.fenriro.sdk.gallery.ui

import com.fenriro.sdk.gallery.data.Album

/**
 * One page of the gallery pager, told by the pager what to list and what is selected.
 */
internal interface GalleryPage {
    fun onRequestList(selectedAlbum: Album)
    fun onHandleBackPressed(): Boolean
    fun onHandleLayoutChanges(bottomPadding: Int)
    fun onUpdateSelections(selectedItems: List<SelectedGalleryResource>)
}
