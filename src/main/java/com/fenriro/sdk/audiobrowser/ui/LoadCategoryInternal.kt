/*
 * Turns the result of a category load into a LoadingStatus: loaded categories are wrapped as
 * browser items and returned as Success, while an empty list or a loader failure becomes an Error.
 */
package com.fenriro.sdk.audiobrowser.ui

import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader

internal suspend fun loadCategoryInternal(
    trackLoader: TrackLoader,
    category: TrackCategory?,
    filter: String
): LoadingStatus {
    return when (val result = trackLoader.loadCategories(category, filter = filter)) {
        is Result.Data -> {
            with(result.data
                .map { BrowserTrackData.Category(it) }) {
                // An empty list is reported as an error, not as an empty Success; with no filter
                // it means no categories exist, and with a filter it means nothing matched.
                if (isNotEmpty())
                    LoadingStatus.Success(this)
                else
                    LoadingStatus.Error(
                        if (filter.isEmpty()) {
                            TrackLoadingException.EmptyCategory()
                        } else {
                            TrackLoadingException.CategoriesNotFound()
                        }
                    )
            }
        }

        is Result.Failure -> {
            LoadingStatus.Error(
                result.exception
            )
        }
    }
}
