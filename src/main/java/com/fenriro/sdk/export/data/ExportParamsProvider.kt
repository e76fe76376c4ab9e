package com.fenriro.sdk.export.data

import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.music.MusicEffect

/**
 * Tells which videos an export writes: one [ExportParams] per output file.
 */
interface ExportParamsProvider {
    fun provideExportParams(
        effects: Effects,
        videoRangeList: VideoRangeList,
        musicEffects: List<MusicEffect>,
        videoVolume: Float
    ): List<ExportParams>
}
