/*
 * Turns a codec's capabilities for one MIME type into a single log line: profile/level pairs and,
 * for video codecs, the supported width, height and bitrate ranges.
 */
package com.fenriro.sdk.core.media

import android.media.MediaCodecInfo

/**
 * What a codec offers for one MIME type, as a line of log text.
 */
class MediaCodecInfoParams(private val info: MediaCodecInfo, private val mimeType: String) {

    val infoText: String
        get() = try {
            // getCapabilitiesForType throws IllegalArgumentException for a type the codec lacks,
            // and the catch below turns that into a text saying so.
            val capabilities = info.getCapabilitiesForType(mimeType)
            val video = capabilities.videoCapabilities
            buildString {
                append("codec = ").append(info.name)
                append(", profiles = ").append(capabilities.profileLevels.joinToString { "${it.profile}/${it.level}" })
                // Audio codecs have no video capabilities, so their line has no ranges.
                if (video != null) {
                    append(", widths = ").append(video.supportedWidths)
                    append(", heights = ").append(video.supportedHeights)
                    append(", bitrates = ").append(video.bitrateRange)
                }
            }
        } catch (e: IllegalArgumentException) {
            "codec = ${info.name} does not support $mimeType"
        }
}
