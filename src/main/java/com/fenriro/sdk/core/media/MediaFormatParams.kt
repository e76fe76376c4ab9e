/*
 * Wraps a MediaFormat and a list of codecs and turns them into a one-line text describing the
 * export. Each property reads the format again on every access, and codecInfo scans the codec list
 * each time. Keys that are missing or unsupported on older APIs become "unknown" or null.
 */
package com.fenriro.sdk.core.media

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build

data class MediaFormatParams(val mediaFormat: MediaFormat, val codecs: List<MediaCodecInfo>) {
    val mime: String?
        get() = mediaFormat.getString(MediaFormat.KEY_MIME)
    val profile: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A default of -1 marks a missing key, and it is shown as "unknown".
            mediaFormat.getInteger(MediaFormat.KEY_PROFILE, -1).let {
                if (it != -1) it.toString() else "unknown"
            }
        } else {
            "unknown"
        }
    private val iFrameInterval: String?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The key can hold a float or an integer; reading with the wrong type throws, so the
            // float read comes first and the integer read is the fallback.
            val frameInterval =
                runCatching { mediaFormat.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL, -1F) }.getOrNull()
                    ?.let {
                        if (it != -1F) it.toString() else "unknown"
                    } ?: "unknown"
            if (frameInterval == "unknown") {
                runCatching { mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1) }.getOrNull()
                    ?.let {
                        if (it != -1) it.toString() else "unknown"
                    } ?: "unknown"
            } else {
                frameInterval
            }
        } else {
            // Below Q this returns null, which the info text prints as "null".
            null
        }

    val bitrate: Int?
        get() = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A missing key gives -1, which formatBitrateValue prints as "unknown".
                mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE, -1)
            } else {
                null
            }
        }.getOrNull()
    private val codecInfo: MediaCodecInfo?
        get() {
            codecs.forEach {
                // Picks the first encoder whose capabilities for this mime accept the format;
                // getCapabilitiesForType throws for a type it does not support, and that exception
                // counts as no match.
                if (it.isEncoder
                    && runCatching { it.getCapabilitiesForType(mime)?.isFormatSupported(mediaFormat) }
                        .getOrDefault(false) == true
                ) {
                    return it
                }
            }
            return null
        }
    private val codecCapabilities: MediaCodecInfo.CodecCapabilities?
        get() = codecInfo?.getCapabilitiesForType(mime)

    val exportCapabilitiesInfoText: String
        get() = StringBuilder().apply {
            val capabilities = codecCapabilities
            val info = codecInfo
            val bitrate = bitrate
            append("mime = ")
            append(mime)
            append("; profile = ")
            append(profile)
            append("; name = ")
            append(info?.name)
            append("; i-frame-interval = ")
            append(iFrameInterval)
            append("; bitrate = ")
            append(formatBitrateValue(bitrate))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                append("; hardwareAccelerated = ")
                append(info?.isHardwareAccelerated)
            }
        }.toString()

    private fun formatBitrateValue(value: Int?): String =
        if (value == null || value == -1) "unknown" else String.format("%.2f Mbs", value / (1024 * 1024).toFloat())
}
