package com.fenriro.sdk.export.data

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.processing.GifMaker

/**
 * One output file of an export: the video `destDir/fileName+fileExt`, its sound track
 * [extraAudioFile] and, with [interactivePreviewParams], a GIF preview.
 */
data class ExportParams(
    val destDir: Uri,
    val fileName: String,
    val fileExt: String,
    val size: Size,
    val resolution: VideoResolution,
    val aspectRatio: AspectRatio,
    val useHevcIfPossible: Boolean,
    val videoRangeList: VideoRangeList,
    val effects: Effects,
    val musicEffects: List<MusicEffect>,
    val volumeVideo: Float,
    val extraAudioFile: Uri,
    val interactivePreviewParams: GifMaker.Params?
)
