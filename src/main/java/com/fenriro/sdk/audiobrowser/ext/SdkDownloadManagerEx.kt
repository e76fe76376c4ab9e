package com.fenriro.sdk.audiobrowser.ext

import android.net.Uri
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackSource

/**
 * Downloads selected track to storage.
 *
 * @param trackData selected track to download.
 * @param success success callback.
 * @param fail fail callback.
 */
internal suspend fun SdkDownloadManager.downloadTrackInternal(
    trackData: DurationTrackData,
    categoryName: String,
    success: (DurationTrackData) -> Unit,
    fail: (exception: TrackLoadingException) -> Unit
) {
    // Category and title are joined by an underscore, e.g. category "Pop" and title "Song" give
    // "Pop_Song".
    val fileName = "${categoryName}_${trackData.title}"

    when (val result = download(trackData.uri, fileName)) {
        is Result.Data -> {
            // success is called for every Data result, including Uri.EMPTY, so fail only ever sees
            // download failures.
            success(
                if (result.data != Uri.EMPTY) {
                    // When a real uri comes back, the file name also becomes the track title and
                    // the track is marked LOCAL.
                    trackData.copy(
                        title = fileName,
                        uri = result.data,
                        source = TrackSource.LOCAL
                    )
                } else {
                    // an empty uri keeps the original track data
                    trackData
                }
            )
        }
        is Result.Failure -> fail(result.exception)
    }
}
