package com.fenriro.sdk.ve.media

/**
 * Audio side of a decoder, with the listener and output format types that its constructors take.
 */
interface AudioDecoder : MediaDecoder {
    class Format

    interface FormatListener

    interface FrameListener
}
