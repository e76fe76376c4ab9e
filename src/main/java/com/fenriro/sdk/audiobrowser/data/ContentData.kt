package com.fenriro.sdk.audiobrowser.data

import com.fenriro.sdk.audiobrowser.domain.TrackCategory

/**
 * What the audio browser shows: a category's subcategories, a category's tracks, or the device library.
 */
sealed class ContentData {
    data class Categories(val category: TrackCategory?) : ContentData()

    data class Tracks(val category: TrackCategory?) : ContentData()

    object Library : ContentData()
}
