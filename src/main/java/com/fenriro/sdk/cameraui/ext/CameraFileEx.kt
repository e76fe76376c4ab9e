/*
 * Turns a camera recording Uri into a VideoDetails record with its measured duration, normal speed
 * and an optional cover image, and offers a zero-length file check.
 */
package com.fenriro.sdk.cameraui.ext

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.cameraui.ui.CameraVideoDetails
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.Speed
import java.io.File
import java.io.IOException

/**
 * Also true for a missing file, because File.length() returns 0 in that case.
 */
val checkFileEmpty: (File) -> Boolean = { it.length() == 0L }

fun Uri.buildCameraVideoRecord(
    context: Context,
    extractor: DurationExtractor,
    type: VideoSourceType,
): VideoDetails? {
    // Only these two exceptions become null after a warning; any other exception propagates to the
    // caller.
    return try {
        // The cover is a png path derived from the video Uri, and it is attached only if that file
        // already exists.
        val coverFile = MediaFileNameHelper.convertVideoUriToImageFile(this, "png")
        CameraVideoDetails(
            durationMs = extractor.extractDurationMilliSec(context, this),
            speed = Speed.X1.value,
            sourceUri = this,
            type = type,
            imageSourceUri = coverFile.takeIf { it.exists() }?.let { Uri.fromFile(it) },
            pipApplied = false,
        )

    } catch (e: IllegalArgumentException) {
        Log.w("DurationExtractor", "Cannot select track in MediaExtractor: $this")
        null

    } catch (e: IOException) {
        Log.w("DurationExtractor", "Cannot extract duration of file: $this")
        null
    }
}
