/*
 * Immutable music effect describing one audio source for export, with playback reading straight
 * from its source URI.
 */
package com.fenriro.sdk.export.internal

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect

internal data class ExportAudioSource(
    override val uuid: ParcelUuid,
    override val sourceUri: Uri,
    override val startOnSourceMs: Long,
    override val effectDurationMs: Long,
    override val startOnTimelineMs: Long,
    override val normalSpeedEffectDurationMs: Long,
    override val volume: Float,
    override val fadeEffect: FadeEffect,
) : MusicEffect {
    /**
     * Starts as null with a private setter, and as a body property it is left out of the data
     * class equals, hashCode and copy.
     */
    override var equalizerEffect: EqualizerEffect? = null
        private set

    override val playUri = sourceUri
}
