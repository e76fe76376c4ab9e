/*
 * Converts a mixed list of core gallery items into this module's video or image resource types.
 * Only items of the matching kind are kept, so each result holds a single kind and is empty when
 * the input has none.
 */
package com.fenriro.sdk.gallery.ext

import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.core.ui.Speed
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource

fun List<SimpleGalleryResource>.toVideoResources(): List<VideoGalleryResource> =
    filterIsInstance<Video>()
        .map {
            // Every converted video starts at Speed.X1 with 0, 0 and an empty string in the
            // positional fields, and with a null validationResult, so the adapter shows it as an
            // unvalidated placeholder.
            VideoGalleryResource(
                durationMs = it.duration,
                speed = Speed.X1.value,
                sourceUri = it.sourceUri,
                album = it.albumName,
                0,
                0,
                "",
                validationResult = null
            )
        }

fun List<SimpleGalleryResource>.toImageResources(): List<ImageGalleryResource> =
    filterIsInstance<Picture>()
        .map {
            ImageGalleryResource(
                sourceUri = it.sourceUri,
                album = it.albumName,
                0,
                0,
                "",
                null
            )
        }
