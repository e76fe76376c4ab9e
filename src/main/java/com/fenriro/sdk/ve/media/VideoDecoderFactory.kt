/*
 * Builds a video decoder for one source URI, given the decoder output config and format listener.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri

interface VideoDecoderFactory {
    fun getVideoDecoder(
        context: Context,
        sourceUri: Uri,
        output: DecoderOutputConfig,
        formatListener: VideoDecoder.FormatListener
    ): VideoDecoder
}
