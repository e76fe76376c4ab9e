package com.fenriro.sdk.core.media.gallery

import android.net.Uri

/**
 * Reads the device's gallery as [SimpleGalleryResource]s.
 */
interface SimpleMediaDataProvider {
    fun loadSimpleGalleryResources(): List<SimpleGalleryResource>

    /** The resource of a content [uri]. */
    fun convertToSimpleGalleryResource(uri: Uri): SimpleGalleryResource
}
