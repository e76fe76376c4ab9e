package com.fenriro.sdk.ve.processing

/** Told when the encoder side of an export fails, so that the work can stop its decoding. */
interface EncodingErrorListener {

    fun onEncodingErrorOccurred(exception: Throwable)
}
