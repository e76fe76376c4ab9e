/*
 * Adapts audio helpers to the MusicDataExtractor contract. Duration comes from the injected
 * DurationExtractor, and raw samples come from AudioDecodeWork. Expected failures are logged and
 * turned into fallback values instead of being thrown: duration falls back to 0, and raw data
 * falls back to null, either on IOException or when the decoder yields nothing.
 */
package com.fenriro.sdk.ve.flow.music

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.core.domain.MusicDataExtractor
import com.fenriro.sdk.core.domain.SoundRawData
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.ve.media.AudioDecodeWork
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MusicDataExtractorImpl(
    private val context: Context,
    private val audioDurationExtractor: DurationExtractor,
) : MusicDataExtractor {
    override fun extractDurationMs(uri: Uri): Long {
        // Stays 0 when extraction throws IllegalArgumentException or IOException, so a bad uri
        // gives callers 0 rather than an exception.
        var duration = 0L
        try {
            duration =
                audioDurationExtractor.extractDurationMilliSec(context, uri)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
        } catch (e: IOException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
        }
        return duration
    }

    /**
     * Decoding runs on Dispatchers.Default, off the caller's thread; reduce picks
     * AudioDecodeWork.Mode.REDUCED, otherwise decode is called with its default mode.
     */
    override suspend fun extractRawData(uri: Uri, reduce: Boolean): SoundRawData? =
        withContext(Dispatchers.Default) {
            try {
                val data = with(AudioDecodeWork) {
                    if (reduce) {
                        decode(context, uri, AudioDecodeWork.Mode.REDUCED)
                    } else {
                        decode(context, uri)
                    }
                }
                // Copies sample rate, channel count and the short sample array into the domain
                // SoundRawData; a null decode result passes through as null.
                data?.let { SoundRawData(data.sampleRate, data.channels, data.shortsArray) }
            } catch (e: IOException) {
                Log.w(TAG, "Exception on extracting sound raw data: ${e.message}")
                null
            }
        }

    internal companion object {
        private const val TAG = "MusicDataExtractorImpl"
    }
}
