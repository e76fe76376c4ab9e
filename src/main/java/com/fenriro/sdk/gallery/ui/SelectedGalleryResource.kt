package com.fenriro.sdk.gallery.ui

import com.fenriro.sdk.gallery.data.GalleryResource

internal data class SelectedGalleryResource(
    val resource: GalleryResource,
    val selectedIndex: Int
) {

    // Equality depends on the resource only, not on its position in the selection
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectedGalleryResource) return false
        return resource == other.resource
    }

    /**
     * Hashes the resource alone to stay consistent with equals.
     */
    override fun hashCode(): Int = resource.hashCode()
}
