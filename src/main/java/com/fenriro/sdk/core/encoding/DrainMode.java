package com.fenriro.sdk.core.encoding;

/**
 * How far {@link MediaEncoderBase#drainEncoder(DrainMode)} drains the codec.
 */
enum DrainMode {
    /**
     * Take what the codec has ready and return.
     */
    AVAILABLE,
    /**
     * The input has ended: wait for the codec's end-of-stream buffer.
     */
    END_OF_STREAM
}
