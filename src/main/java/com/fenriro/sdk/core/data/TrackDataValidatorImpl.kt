/*
 * Classifies a track Uri: network URLs and non-file Uris are rejected, and file paths must resolve
 * to the AUDIO type, last at least the given minimum and, for WAV, declare format code 1 (PCM) in
 * the header. Each rejection maps to its own TrackDataValidationResult, and extractor failures
 * become BROKEN_FILE instead of propagating.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import android.util.Log

import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.ext.isFileUrl
import com.fenriro.sdk.core.ext.isNetworkUrl
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.core.media.WavHeaderReader

import java.io.File
import java.io.IOException
import java.util.Locale

class TrackDataValidatorImpl(
    private val audioDurationExtractor: DurationExtractor
) : TrackDataValidator {

    override fun validateByUri(
        trackUri: Uri,
        minTrackDurationMs: Long
    ): TrackDataValidationResult {
        return when {
            // Checked first, so a remote Uri is never handled as a local path.
            trackUri.isNetworkUrl() -> TrackDataValidationResult.NETWORK_URL
            trackUri.isFileUrl() -> {
                // A file Uri without a path makes requireNotNull throw IllegalArgumentException.
                requireNotNull(trackUri.path)
                    .let { path ->
                        return when {
                            SupportedMediaResourceType.findType(path) == SupportedMediaResourceType.AUDIO -> {
                                // IOException and IllegalArgumentException from the extractor are
                                // logged and end validation through a non-local return.
                                val audioDuration = try {
                                    audioDurationExtractor.extractDurationMilliSec(path)
                                } catch (ex: IOException) {
                                    Log.w(TAG, ex)
                                    return TrackDataValidationResult.BROKEN_FILE
                                } catch (ex: IllegalArgumentException) {
                                    Log.w(TAG, ex)
                                    return TrackDataValidationResult.BROKEN_FILE
                                }
                                // Only strictly shorter tracks fail: with a 3000 ms minimum, 2999
                                // gives MIN_DURATION and 3000 passes.
                                if (audioDuration < minTrackDurationMs) {
                                    TrackDataValidationResult.MIN_DURATION
                                } else {
                                    val extension = File(path).extension
                                    // The comparison ignores case under the English locale, so
                                    // "WAV" and "wav" both match.
                                    if (extension.lowercase(Locale.ENGLISH) == WAV_EXTENSION) {
                                        // Only WAVE (uncompressed PCM) supports on the SDK level
                                        val header = WavHeaderReader.read(path)
                                        // A null header also fails this check and yields
                                        // UNSUPPORTED_FORMAT.
                                        if (header?.audioFormat == 1.toShort()) {
                                            TrackDataValidationResult.ACCEPTABLE
                                        } else {
                                            TrackDataValidationResult.UNSUPPORTED_FORMAT
                                        }
                                    } else {
                                        TrackDataValidationResult.ACCEPTABLE
                                    }
                                }
                            }

                            else -> {
                                // Any file whose type lookup is not AUDIO.
                                TrackDataValidationResult.UNSUPPORTED_FORMAT
                            }
                        }
                    }
            }

            else -> {
                // Uris that are neither network nor file URLs.
                TrackDataValidationResult.WRONG_PATH
            }
        }
    }

    companion object {
        private const val TAG = "TrackDataValidator"
        private const val WAV_EXTENSION = "wav"
    }
}
