package com.fenriro.sdk.audiobrowser.data

/**
 * The outcome of a loader or download: the data, or the failure that the UI shows.
 */
sealed class Result<out T> {
    data class Data<out T>(val data: T) : Result<T>()

    data class Failure(val exception: TrackLoadingException) : Result<Nothing>()
}
