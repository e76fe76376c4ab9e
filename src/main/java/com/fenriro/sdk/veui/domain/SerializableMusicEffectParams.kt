/*
 * Holds one music effect's settings as a data class of Uris, a ParcelUuid, numbers, strings and a
 * FadeEffect, which gives value equality and copy(), and can be passed wherever
 * SerializableEffectParams is expected.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

/**
 * Only sourceArtist has a default, so it is the only argument callers may omit; effectDurationMs
 * and startOnTimelineMs override members of SerializableEffectParams.
 */
data class SerializableMusicEffectParams(
        val uuid: ParcelUuid,
        val sourceUri: Uri,
        val playUri: Uri,
        val equalizerEffectFilter: String?,
        override val effectDurationMs: Long,
        val startOnSourceMs: Long,
        override val startOnTimelineMs: Long,
        val volume: Float,
        val timelineIndex: Int,
        val sourceTitle: String,
        val sourceDurationMs: Long,
        val type: MusicEffectType,
        val normalSpeedEffectDurationMs: Long,
        val initialUri: Uri,
        val sourceArtist: String? = null,
        val fadeEffect: FadeEffect
) : SerializableEffectParams
