/*
 * Loads categories through the given loader and maps the outcome to a loading status. Each
 * category is wrapped as a browser entry, a non-empty list counts as success, and a loader failure
 * passes its exception through unchanged.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader

internal suspend fun loadCategoryStatus(
    loader: TrackLoader,
    category: TrackCategory?,
    filter: String,
): LoadingStatus = when (val res = loader.loadCategories(
    category = category,
    filter = filter,
)) {
    is Result.Data -> {
        val result = res.data.map<TrackCategory, BrowserTrackData> {
            BrowserTrackData.Category(it)
        }
        // An empty result is an error. An empty filter gives EmptyCategory, because the category
        // itself holds nothing, and any other filter gives CategoriesNotFound.
        if (result.isNotEmpty()) {
            LoadingStatus.Success(result)
        } else {
            LoadingStatus.Error(
                if (filter.isEmpty()) {
                    TrackLoadingException.EmptyCategory()
                } else {
                    TrackLoadingException.CategoriesNotFound()
                }
            )
        }
    }

    is Result.Failure -> LoadingStatus.Error(res.exception)
}
