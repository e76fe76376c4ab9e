package com.fenriro.sdk.ve.media

import com.fenriro.sdk.core.domain.Rational
import com.fenriro.sdk.core.media.AudioSamplesHolder
import java.nio.ByteBuffer

/**
 * EOF holder does not contain samples, because EOF doesn't have samples.
 */
internal data class FormatterEofHolder(
    override val timestampSec: Rational
) : AudioSamplesHolder {

    override val buffer: ByteBuffer = ByteBuffer.allocate(0)

    /**
     * The passed buffer is ignored, so a copy keeps only the new timestamp and an empty buffer.
     */
    override fun createCopy(
        timestampSec: Rational,
        buffer: ByteBuffer
    ): FormatterEofHolder = FormatterEofHolder(timestampSec)
}
