/*
 * Models the object effects placed on a video timeline: interaction, sticker, text and blur
 * overlays. The sealed ObjectEffect base gives them their shared timing, timeline index,
 * coordinates and creation time, and also implements TimedEffect. Each subclass is a data class
 * with an internal constructor, so only code in the same module can build one. Each subclass hands
 * equality and hashing to the base, which compares only the runtime class and the uuid.
 */
package com.fenriro.sdk.veui.domain.effects

import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

/**
 * Every subclass overrides these properties and passes them up. In each subclass,
 * creationTimestampMs defaults to System.currentTimeMillis() at the moment of construction unless
 * the caller passes a value.
 */
sealed class ObjectEffect(
    override val uuid: ParcelUuid,
    override val startOnTimelineMs: Long,
    override val effectDurationMs: Long,
    override val timelineIndex: Int,
    open val coordinatesParams: ObjectEffectCoordinatesParams,
    open val creationTimestampMs: Long,
) : TimedEffect {

    data class InteractionEffect internal constructor(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),

        val params: InteractionParams,
        val bitmap: Bitmap
    ) : ObjectEffect(
        uuid = uuid,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        coordinatesParams = coordinatesParams,
        creationTimestampMs = creationTimestampMs
    ) {
        // Equality is by uuid only, as defined in ObjectEffect
        override fun equals(other: Any?): Boolean = super.equals(other)

        /**
         * The hash must come from the same uuid rule as equals, so that equal effects land in the
         * same bucket of a HashMap or HashSet.
         */
        override fun hashCode(): Int = super.hashCode()
    }

    data class StickerEffect internal constructor(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),

        val uri: Uri,
        val isHiRes: Boolean,
        val title: String,
        val hiResUrl: String
    ) : ObjectEffect(
        uuid = uuid,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        coordinatesParams = coordinatesParams,
        creationTimestampMs = creationTimestampMs
    ) {
        /**
         * Without these explicit overrides, the data class would generate equals and hashCode from
         * every constructor property, including uri, title and hiResUrl.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)

        override fun hashCode(): Int = super.hashCode()
    }

    data class TextEffect internal constructor(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),

        val appearanceParams: TextOnVideoAppearanceParams,
        val bitmap: Bitmap,
        val isCaption: Boolean = false
    ) : ObjectEffect(
        uuid = uuid,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        coordinatesParams = coordinatesParams,
        creationTimestampMs = creationTimestampMs
    ) {
        /**
         * Because of the uuid-only rule, a copy() with a new bitmap, new appearanceParams or a
         * flipped isCaption still compares equal to the original.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)

        override fun hashCode(): Int = super.hashCode()
    }

    data class BlurEffect internal constructor(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: ObjectEffectCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),
        var selected: Boolean,
        val title: String,
        val titleIndex: Int,
        val type: ShapeType,
        val maskBitmap: Bitmap,
        val squareSize: Int
    ) : ObjectEffect(
        uuid = uuid,
        startOnTimelineMs = startOnTimelineMs,
        effectDurationMs = effectDurationMs,
        timelineIndex = timelineIndex,
        coordinatesParams = coordinatesParams,
        creationTimestampMs = creationTimestampMs
    ) {
        /**
         * selected is a var, but equality and hashing ignore it, so toggling it never changes the
         * hash of a BlurEffect already stored in a hash set or map.
         */
        override fun equals(other: Any?): Boolean = super.equals(other)

        override fun hashCode(): Int = super.hashCode()

        sealed class ShapeType {
            object Circle : ShapeType()
            object Square : ShapeType()

            // Returns the object's simple class name, "Circle" or "Square", which is the string
            // the companion checks compare against.
            override fun toString(): String = javaClass.simpleName

            companion object {

                /**
                 * The match is exact and case-sensitive: isCircle("Circle") is true, while
                 * isCircle("circle") and isCircle("Square") are false.
                 */
                fun isCircle(type: String): Boolean =
                    type == Circle.toString()

                fun isSquare(type: String): Boolean =
                    type == Square.toString()
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a StickerEffect and a TextEffect with the same uuid are
        // never equal.
        if (javaClass != other?.javaClass) return false

        other as ObjectEffect

        // Timing, coordinates, bitmaps and all subclass fields are ignored, so only the uuid
        // identifies an effect within one subclass.
        if (uuid != other.uuid) return false

        return true
    }

    /**
     * This stays consistent with equals, because equal effects share a uuid. Effects of different
     * subclasses with the same uuid hash alike, but equals still separates them.
     */
    override fun hashCode(): Int =
        uuid.hashCode()
}
