/*
 * Declares the four actions that list cells raise: open one category or genre, or the full list of
 * either.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import com.fenriro.sdk.audiobrowser.domain.TrackCategory

interface MusicLibraryActionCallback {
    fun onOpenCategory(category: TrackCategory)
    fun onOpenAllCategories()
    fun onOpenGenre(category: TrackCategory)
    fun onOpenAllGenres()
}
