/*
 * Holds decoded samples and reduces a time window of them to per-block average amplitudes. equals
 * and hashCode compare samples by content, since a data class compares arrays by reference.
 */
package com.fenriro.sdk.core.domain

import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class SoundRawData(val sampleRate: Int, val channel: Int, val samples: ShortArray) {
    override fun toString(): String {
        return "Sample rate: $sampleRate, Number of channels: $channel Data size: ${samples.size}"
    }

    suspend fun getResampleData(
        numberOfBlocks: Float,
        playDurationMs: Long,
        totalDurationMs: Long,
        startOffsetMs: Long
    ): List<Float> = withContext(Dispatchers.Default) {
        // Time maps proportionally onto indices, with the longer duration as the array's full
        // span; e.g. 1000 samples, total 10000, play 2000, offset 5000 give indices 500 and 700.
        val startPlayDurationMs = max(playDurationMs, totalDurationMs)
        val startIndex = (samples.size.toDouble() * startOffsetMs / startPlayDurationMs).toInt()
            .coerceAtMost(samples.lastIndex)
        val endIndex =
            (samples.size.toDouble() * (startOffsetMs + playDurationMs) / startPlayDurationMs).toInt()
                .coerceAtMost(samples.lastIndex)

        // Also covers an empty array, where both indices clamp to -1.
        if (startIndex == endIndex) {
            return@withContext emptyList()
        }

        // Average absolute amplitude per block of samples
        val result: MutableList<Float> = ArrayList()
        // In the example with 4 blocks, 201 inclusive samples give four averages of 50 each and a
        // fifth from the single leftover sample. Below 1, step never matches 0, so the whole range
        // becomes one average.
        val sampleLength = (endIndex - startIndex) / numberOfBlocks
        var step = 0
        var tempSum = 0
        // The computation runs on Dispatchers.Default because this loop is CPU-bound.
        for (i in startIndex..endIndex) {
            tempSum += abs(samples[i].toInt())
            if (++step == sampleLength.toInt()) {
                result.add(tempSum.toFloat() / step)
                step = 0
                tempSum = 0
            }
        }
        if (step != 0) {
            result.add(tempSum.toFloat() / step)
        }
        result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoundRawData) return false

        if (sampleRate != other.sampleRate) return false
        if (channel != other.channel) return false
        if (!samples.contentEquals(other.samples)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sampleRate
        result = 31 * result + channel
        result = 31 * result + samples.contentHashCode()
        return result
    }
}
