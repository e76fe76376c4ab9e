/*
 * An audio holder that keeps a Rational timestamp together with a ByteBuffer of samples.
 */
package com.fenriro.sdk.core.media

import com.fenriro.sdk.core.domain.Rational
import java.nio.ByteBuffer

data class SimpleAudioSamplesHolder(
    override val timestampSec: Rational,
    override val buffer: ByteBuffer
) : AudioSamplesHolder {
    companion object {
        /**
         * Uses a default Rational and a zero-capacity buffer.
         */
        val EMPTY = SimpleAudioSamplesHolder(Rational(), ByteBuffer.allocate(0))
    }

    override fun createCopy(timestampSec: Rational, buffer: ByteBuffer): SimpleAudioSamplesHolder {
        // The given buffer is stored as it is, without copying its contents.
        return SimpleAudioSamplesHolder(timestampSec, buffer)
    }
}
