/*
 * The outcome of one output file, either the video or its exception, paired with that video's
 * info.
 */
package com.fenriro.sdk.export.data

import com.fenriro.sdk.ve.data.VideoInfo

data class ExportResultData(
    val result: Result<ExportedVideo>,
    val info: VideoInfo
)
