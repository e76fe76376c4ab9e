package com.fenriro.sdk.ve.data

import android.util.Size
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect
import java.util.Locale

/**
 * What one export made, for analytics and the export bundle.
 */
data class VideoInfo(
    val exportTaskDurationMs: Long,
    val exportedVideoDurationMs: Long,
    val size: Size,
    val aspectRatio: Double,
    val effects: Effects,
    val musicEffects: List<MusicEffect>,
    val sources: List<VideoInfoRange>
) {
    /**
     * @param type the source type's name in lower case
     */
    data class VideoInfoRange(
        val title: String?,
        val type: String,
        val duration: Long,
        val startMs: Long,
        val endMs: Long
    )

    fun filterSources(vararg types: VideoSourceType): List<VideoInfoRange> =
        sources.filter { source -> types.any { it.name.lowercase(Locale.ENGLISH) == source.type } }
}

/**
 * Speed effects of all the videos, each counted once.
 */
fun countUniqueSpeedEffects(videoList: List<VideoInfo>): Int =
    videoList.flatMap { it.effects.speedStack }.distinctBy { it.provideUuid() }.size

/**
 * Visual effects of the draw type [type] in all the videos, each counted once.
 */
fun countUniqueVisualEffectsByType(videoList: List<VideoInfo>, type: Int): Int =
    videoList.flatMap { it.effects.visualStack }
        .filter { it.drawable.type == type }
        .distinctBy { it.provideUuid() }
        .size
