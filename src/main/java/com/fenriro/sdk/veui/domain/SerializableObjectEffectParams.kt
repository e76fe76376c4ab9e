/*
 * Models three kinds of timeline object effect as a sealed hierarchy, so a `when` over it can be
 * exhaustive across Text, Sticker and Blur. Each variant redeclares the six shared fields as
 * overrides and forwards the same values to the base constructor, so reading a field through the
 * base type or the variant gives one value. The base also supplies `startOnTimelineMs` and
 * `effectDurationMs` to the `SerializableEffectParams` contract.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

/**
 * Serializable params of an object-based (sticker, text, blur) effect and its placement on the timeline.
 */
sealed class SerializableObjectEffectParams(
    open val uuid: ParcelUuid,
    open val coordinatesParams: ObjectEffectCoordinatesParams,
    override open val startOnTimelineMs: Long,
    override open val effectDurationMs: Long,
    open val timelineIndex: Int,
    open val creationTimestampMs: Long,
) : SerializableEffectParams {
    /**
     * As a data class, equality, `hashCode` and `copy` cover the shared fields and the
     * text-specific `bitmapUri` and `appearanceParams`, since all are primary-constructor
     * properties.
     */
    data class Text(
        override val uuid: ParcelUuid,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val bitmapUri: Uri,
        val appearanceParams: TextOnVideoAppearanceParams
    ) : SerializableObjectEffectParams(
        uuid = uuid,
        coordinatesParams = coordinatesParams,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        creationTimestampMs = creationTimestampMs
    )

    /**
     * Both `isHiRes` and `hiResUrl` are non-null, so a `hiResUrl` string must be supplied whatever
     * the flag holds.
     */
    data class Sticker(
        override val uuid: ParcelUuid,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val uri: Uri,
        val title: String,
        val isHiRes: Boolean,
        val hiResUrl: String
    ) : SerializableObjectEffectParams(
        uuid = uuid,
        coordinatesParams = coordinatesParams,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        creationTimestampMs = creationTimestampMs
    )

    /**
     * Adds five blur-specific fields to the shared six; `copy` on any of them still passes the
     * shared values through to the base constructor.
     */
    data class Blur(
        override val uuid: ParcelUuid,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val title: String,
        val titleIndex: Int,
        val type: String,
        val bitmapUri: Uri,
        val squareSize: Int,
    ) : SerializableObjectEffectParams(
        uuid = uuid,
        coordinatesParams = coordinatesParams,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        creationTimestampMs = creationTimestampMs
    )
}
