/*
 * Reads the sample format of a WAVE file. It checks the 12-byte RIFF header, then walks the chunks
 * one 8-byte header at a time, skipping bodies until the "fmt " chunk, whose first 16 bytes fill a
 * WavHeader. A mismatch, short read or IOException gives null instead of an exception.
 */
package com.fenriro.sdk.core.media

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The "fmt " chunk of a RIFF/WAVE file. [audioFormat] 1 is uncompressed PCM.
 */
data class WavHeader(
    val audioFormat: Short,
    val channelCount: Short,
    val sampleRate: Int,
    val bitsPerSample: Short
)

object WavHeaderReader {

    private const val RIFF_HEADER_SIZE = 12
    private const val CHUNK_HEADER_SIZE = 8
    private const val FMT_SIZE = 16

    /**
     * Reads the format of the WAVE file at [path]; null when it is no WAVE file or has no format
     * chunk.
     */
    @JvmStatic
    fun read(path: String): WavHeader? = try {
        File(path).inputStream().buffered().use { input ->
            val riff = ByteArray(RIFF_HEADER_SIZE)
            if (input.read(riff) != RIFF_HEADER_SIZE ||
                String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" ||
                String(riff, 8, 4, Charsets.US_ASCII) != "WAVE"
            ) return null
            val chunkHeader = ByteArray(CHUNK_HEADER_SIZE)
            while (input.read(chunkHeader) == CHUNK_HEADER_SIZE) {
                // Bytes 0-3 of a chunk header name the chunk; bytes 4-7 give its body size,
                // little-endian.
                val chunkSize = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (String(chunkHeader, 0, 4, Charsets.US_ASCII) == "fmt ") {
                    val fmt = ByteArray(FMT_SIZE)
                    if (chunkSize < FMT_SIZE || input.read(fmt) != FMT_SIZE) return null
                    val buffer = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    // The fmt body holds format at 0, channels at 2, sample rate at 4 and bits per
                    // sample at 14; bytes 8-13 are not read.
                    return WavHeader(
                        audioFormat = buffer.getShort(0),
                        channelCount = buffer.getShort(2),
                        sampleRate = buffer.getInt(4),
                        bitsPerSample = buffer.getShort(14)
                    )
                }
                // Odd-sized chunks carry one pad byte, so a 7-byte chunk skips 8.
                var remaining = chunkSize.toLong() + (chunkSize and 1)
                while (remaining > 0) {
                    // skip may skip fewer bytes or none; on 0, reading one byte tells end of file
                    // (null) from a stalled skip.
                    val skipped = input.skip(remaining)
                    if (skipped > 0) remaining -= skipped
                    else if (input.read() < 0) return null
                    else remaining--
                }
            }
            null
        }
    } catch (e: IOException) {
        null
    }
}
