/*
 * Turns the editor's in-memory effects into plain parameter objects that can be written into a
 * session JSON. For object effects, an EditorSessionHelper saves text and blur mask bitmaps and
 * returns their URIs, so the result stores a URI in place of the pixels. If a save returns null,
 * that effect is dropped. Music effects keep only EditorMusicEffect instances, and timed effects
 * turn start and end totals into a start plus a duration. The object holds no state, so every call
 * is independent apart from the bitmap files it writes.
 */
package com.fenriro.sdk.veui.data

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

internal object SessionJsonSerializerHelper {

    /**
     * Effects of unhandled types, or whose bitmap could not be saved, come back as null and are
     * removed by mapNotNull. The list can therefore be shorter than the input, but it keeps the
     * input order.
     */
    fun prepareObjectEffectsForSerialization(
        sourceEffects: Iterable<ObjectEffect>,
        sessionHelper: EditorSessionHelper,
    ): List<SerializableObjectEffectParams> = sourceEffects.mapNotNull { objectEffect ->
        prepareObjectEffectForSerialization(objectEffect, sessionHelper)
    }

    fun prepareObjectEffectForSerialization(
        effect: ObjectEffect,
        sessionHelper: EditorSessionHelper,
    ): SerializableObjectEffectParams? {
        // Text, sticker and blur are the handled subtypes. Any other ObjectEffect falls to else
        // and yields null.
        return when (effect) {
            is ObjectEffect.TextEffect -> {
                // The text bitmap is passed with overwrite = false, while the blur mask below
                // passes true. A null URI makes the whole function return null, so the text effect
                // is left out.
                val bitmapUri = sessionHelper.saveTextBitmap(
                    uuid = effect.uuid,
                    bitmap = effect.bitmap,
                    overwrite = false
                ) ?: return null
                SerializableObjectEffectParams.Text(
                    uuid = effect.uuid,
                    coordinatesParams = effect.coordinatesParams,
                    startOnTimelineMs = effect.startOnTimelineMs,
                    effectDurationMs = effect.effectDurationMs,
                    timelineIndex = effect.timelineIndex,
                    creationTimestampMs = effect.creationTimestampMs,
                    bitmapUri = bitmapUri,
                    appearanceParams = effect.appearanceParams
                )
            }
            is ObjectEffect.StickerEffect -> SerializableObjectEffectParams.Sticker(
                uuid = effect.uuid,
                coordinatesParams = effect.coordinatesParams,
                startOnTimelineMs = effect.startOnTimelineMs,
                effectDurationMs = effect.effectDurationMs,
                timelineIndex = effect.timelineIndex,
                creationTimestampMs = effect.creationTimestampMs,
                uri = effect.uri,
                title = effect.title,
                isHiRes = effect.isHiRes,
                hiResUrl = effect.hiResUrl,
            )
            is ObjectEffect.BlurEffect -> {
                // Like the text case, a null URI returns null from the function and the blur
                // effect is not serialized. Unlike the text case, the mask is passed with
                // overwrite = true.
                val bitmapUri = sessionHelper.saveBlurMaskBitmap(
                    uuid = effect.uuid,
                    bitmap = effect.maskBitmap,
                    overwrite = true,
                ) ?: return null
                // The blur type is stored as its toString() text, so anything reading it back
                // relies on that string form.
                SerializableObjectEffectParams.Blur(
                    uuid = effect.uuid,
                    coordinatesParams = effect.coordinatesParams,
                    startOnTimelineMs = effect.startOnTimelineMs,
                    effectDurationMs = effect.effectDurationMs,
                    timelineIndex = effect.timelineIndex,
                    creationTimestampMs = effect.creationTimestampMs,
                    title = effect.title,
                    titleIndex = effect.titleIndex,
                    type = effect.type.toString(),
                    bitmapUri = bitmapUri,
                    squareSize = effect.squareSize,
                )
            }
            else -> null
        }
    }

    /**
     * Prepares music effects to be saved as JSON, i.e. extracts only serializable fields.
     */
    fun prepareMusicEffectsForSerialization(
        sourceEffects: Iterable<MusicEffect>,
    ): List<SerializableMusicEffectParams> {
        // Music effects that are not EditorMusicEffect are left out without notice. The equalizer
        // is reduced to its filterGraph, or null when the effect has no equalizer.
        return sourceEffects.filterIsInstance<EditorMusicEffect>()
            .map { effect ->
                SerializableMusicEffectParams(
                    uuid = effect.uuid,
                    playUri = effect.playUri,
                    equalizerEffectFilter = effect.equalizerEffect?.filterGraph,
                    sourceUri = effect.sourceUri,
                    effectDurationMs = effect.effectDurationMs,
                    startOnSourceMs = effect.startOnSourceMs,
                    startOnTimelineMs = effect.startOnTimelineMs,
                    timelineIndex = effect.timelineIndex,
                    sourceTitle = effect.sourceTitle,
                    sourceArtist = effect.sourceArtist,
                    sourceDurationMs = effect.sourceDurationMs,
                    initialUri = effect.initialUri,
                    volume = effect.volume,
                    type = effect.type,
                    fadeEffect = effect.fadeEffect,
                    normalSpeedEffectDurationMs = effect.normalSpeedEffectDurationMs
                )
            }
    }

    /**
     * Prepares visual and speed effects of [effects] for serialization,
     * skipping visual effects with drawable types 7, 2, 0 and 10.
     */
    fun prepareTimedEffectsForSerialization(
        effects: Effects,
    ): List<SerializableTimedEffectParams> {
        // The visual stack is filtered by drawable type before the speed stack is appended, so
        // speed effects are never type-filtered and always come after the visual ones. Each
        // entry's duration is endTotal minus startTotal, e.g. startTotal 1000 and endTotal 3500
        // give startOnTimelineMs 1000 and effectDurationMs 2500. additionalInfo carries the effect
        // URI only for VisualMaskEffectDrawable and is an empty string otherwise.
        return (effects.visualStack.toList().filter {
            when (it.drawable.type) {
                7 -> false
                2 -> false
                0 -> false
                10 -> false
                else -> true
            }
        } + effects.speedStack).mapTo(mutableListOf()) { drawable ->
            SerializableTimedEffectParams(
                drawableClassName = drawable.drawable::class.java.simpleName,
                startOnTimelineMs = drawable.startTotal.toLong(),
                effectDurationMs = (drawable.endTotal - drawable.startTotal).toLong(),
                type = drawable.drawable.type,
                additionalInfo = if (drawable.drawable is VisualMaskEffectDrawable) {
                    (drawable.drawable as VisualMaskEffectDrawable).effectUri.toString()
                } else {
                    ""
                }
            )
        }
    }

    /**
     * Builds the same entries as prepareTimedEffectsForSerialization, one per input effect and in
     * the same order, but applies no type filter.
     */
    fun prepareTimedEffectForSerialization(
        effects: List<TypedTimedEffect<*>>,
    ): List<SerializableTimedEffectParams> {
        // The ArrayList is presized to effects.size because exactly one entry is produced per
        // effect.
        return effects.mapTo(ArrayList<SerializableTimedEffectParams>(effects.size)) { drawable ->
            SerializableTimedEffectParams(
                drawableClassName = drawable.drawable::class.java.simpleName,
                startOnTimelineMs = drawable.startTotal.toLong(),
                effectDurationMs = (drawable.endTotal - drawable.startTotal).toLong(),
                type = drawable.drawable.type,
                additionalInfo = if (drawable.drawable is VisualMaskEffectDrawable) {
                    (drawable.drawable as VisualMaskEffectDrawable).effectUri.toString()
                } else {
                    ""
                }
            )
        }
    }
}
