package com.fenriro.sdk.core.media

import com.fenriro.sdk.core.domain.Rational
import java.nio.ByteBuffer

/**
 * A buffer of decoded audio samples and the time of its first sample.
 */
interface AudioSamplesHolder {
    val timestampSec: Rational
    val buffer: ByteBuffer

    fun createCopy(timestampSec: Rational, buffer: ByteBuffer = this.buffer): AudioSamplesHolder

    /**
     * Hands the samples back once they are used; a plain holder has nothing to give back.
     */
    fun release() {}
}
