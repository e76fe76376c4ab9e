package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackType

interface TrackLoader {

    val hasCategories: Boolean

    suspend fun loadCategories(
        category: TrackCategory? = null,
        sortOder: SortOrder = SortOrder.NONE,
        filter: String = ""
    ): Result<List<TrackCategory>>

    suspend fun loadTracks(
        category: TrackCategory? = null,
        type: TrackType = TrackType.ALL,
        sortOder: SortOrder = SortOrder.NONE,
        filter: String = "",
        offset: Int = 0,
        limit: Int = 0
    ): Result<List<DurationTrackData>>

    /**
     * If method implemented, invoke callback [onNewDataAvailable] to inform about
     * new data in repository.
     */
    fun requestUpdates(onNewDataAvailable: () -> Boolean) {
        // do nothing by default
    }

    /**
     * The default does nothing, to match the default requestUpdates, which registers no callback.
     */
    fun cancelUpdateListener() {
        // do nothing if not implemented
    }
}
