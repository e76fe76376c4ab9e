package com.fenriro.sdk.core.params

import org.json.JSONObject

/** How the effect player paces rendering against the frames pushed into it. */
enum class ConsistencyMode {
    SYNCHRONOUS,
    ASYNCHRONOUS_CONSISTENT,
    ASYNCHRONOUS_INCONSISTENT,
    DEFAULT_SYNCHRONOUS_WHEN_TRACKING
}

/** Rotation of a camera frame, clockwise. */
enum class CameraOrientation {
    DEG_0,
    DEG_90,
    DEG_180,
    DEG_270
}

/** Byte order of the pixels that the effect player gives back. */
enum class PixelFormatType {
    RGB,
    RGBA,
    BGR,
    BGRA,
    ARGB
}

/** Options of a processed photo; the effect player takes none yet. */
class ProcessImageParams

/** A touch on the effect, in view coordinates, with the pointer's id. */
data class TouchParams(val x: Float, val y: Float, val id: Long)

/** A text that an effect shows in its text area. */
data class TextOnMaskInfo(val textArea: String, val text: String, val color: Int)

/** The message that hands the text to the effect's script. */
fun TextOnMaskInfo.getEffectPlayerMessage(): String =
    JSONObject().put("area", textArea).put("text", text).put("color", color).toString()
