/*
 * Ties each gallery page kind to the media types it lists and to a plural resource for its
 * selection-count text. EMPTY has no types and resource 0.
 */
package com.fenriro.sdk.gallery.ui

import android.content.Context
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.R

internal enum class GalleryMediaType(
    val mediaTypes: ArrayList<MediaType>,
    private val selectionPluralRes: Int
) {

    VIDEO(
        arrayListOf(MediaType.Video),
        R.plurals.gallery_selection_count_description_video
    ),
    IMAGE(
        arrayListOf(MediaType.Image),
        R.plurals.gallery_selection_count_description_image
    ),
    MIX(
        arrayListOf(MediaType.Image, MediaType.Video),
        R.plurals.gallery_selection_count_description_mix
    ),
    EMPTY(arrayListOf(), 0);

    /**
     * Returns "" when the resource is 0, which only EMPTY has. Otherwise it picks the plural form
     * for selectionSize and formats the same count into it, so 3 yields the three-item text with 3
     * inserted.
     */
    fun buildSelectionText(context: Context, selectionSize: Int) =
        if (selectionPluralRes == 0) ""
        else {
            val textRes = context.resources.getQuantityText(selectionPluralRes, selectionSize)
            String.format(textRes.toString(), selectionSize)
        }
}
