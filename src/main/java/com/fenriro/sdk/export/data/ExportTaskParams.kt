package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Parcelable
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect

/**
 * What the editor exports: its ranges, effects and music, at the size it previews.
 */
data class ExportTaskParams(
    val videoRanges: VideoRangeList,
    val effects: Effects,
    val musicEffects: List<MusicEffect>,
    val videoVolume: Float,
    val videoSize: Size,
    val aspectRatio: AspectRatio,
    val mediaResolutionInfo: VideoResolution.Exact? = null,
    var additionalExportData: Parcelable? = null,
    var doOnStart: (() -> Unit)? = null,
    var coverUri: Uri? = null
)
