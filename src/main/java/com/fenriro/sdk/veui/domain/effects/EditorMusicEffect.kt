package com.fenriro.sdk.veui.domain.effects

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect

/**
 * Music effect for Editor module.
 */
data class EditorMusicEffect(
    override val uuid: ParcelUuid,
    override val sourceUri: Uri,
    override val effectDurationMs: Long,
    override val startOnSourceMs: Long,
    override val startOnTimelineMs: Long,
    override val volume: Float,
    override val timelineIndex: Int,
    override val playUri: Uri,
    override val normalSpeedEffectDurationMs: Long,
    override val equalizerEffect: EqualizerEffect?,
    override val fadeEffect: FadeEffect,
    val sourceTitle: String,
    val sourceDurationMs: Long,
    val waveData: SoundRawData?,
    val type: MusicEffectType,
    val sourceArtist: String? = null,
    val initialUri: Uri = sourceUri
) : MusicEffect, TimedEffect
