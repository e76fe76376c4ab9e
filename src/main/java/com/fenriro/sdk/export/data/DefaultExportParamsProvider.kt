/*
 * Builds a single ExportParams from the editor state. The effects, ranges, music and volume pass
 * through unchanged, while the file names are fixed, so every export uses the same names in
 * exportDir.
 */
package com.fenriro.sdk.export.data

import android.net.Uri
import android.util.Size
import androidx.core.net.toFile
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.processing.GifMaker
import java.io.File

/**
 * Exports the whole timeline as one video `exportDir/export_video.mp4` at the device's optimal
 * resolution, with its sound track and a GIF preview beside it.
 */
class DefaultExportParamsProvider(private val exportDir: Uri) : ExportParamsProvider {

    /**
     * Always returns exactly one entry, so the export writes one video file.
     */
    override fun provideExportParams(
        effects: Effects,
        videoRangeList: VideoRangeList,
        musicEffects: List<MusicEffect>,
        videoVolume: Float
    ): List<ExportParams> {
        // androidx toFile accepts only a file-scheme Uri and throws for any other scheme.
        val dir = exportDir.toFile()
        // Size is zero, aspect ratio is 0.0 and resolution is Optimal; the audio and the GIF
        // preview go in the same directory as the video.
        return listOf(
            ExportParams(
                destDir = exportDir,
                fileName = "export_video",
                fileExt = ".mp4",
                size = Size(0, 0),
                resolution = VideoResolution.Optimal,
                aspectRatio = AspectRatio(0.0),
                useHevcIfPossible = false,
                videoRangeList = videoRangeList,
                effects = effects,
                musicEffects = musicEffects,
                volumeVideo = videoVolume,
                extraAudioFile = Uri.fromFile(File(dir, "export_audio.m4a")),
                interactivePreviewParams = GifMaker.Params(File(dir, "export_preview.gif"))
            )
        )
    }
}
