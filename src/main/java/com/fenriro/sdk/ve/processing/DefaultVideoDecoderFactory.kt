/*
 * Chooses a video decoder by output kind. A DecoderOutputSurface goes to AndroidMovieDecoder, and
 * a DecoderOutputBuffer goes to FFmpegVideoDecoder, which is fed by that output's callback. The
 * when is an expression with no else branch, so each new DecoderOutputConfig subtype must be
 * handled here before the code compiles again. Each choice is logged with the decoder class and
 * the output type.
 */
package com.fenriro.sdk.ve.processing

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.media.AndroidMovieDecoder
import com.fenriro.sdk.ve.media.DecoderOutputBuffer
import com.fenriro.sdk.ve.media.DecoderOutputConfig
import com.fenriro.sdk.ve.media.DecoderOutputSurface
import com.fenriro.sdk.ve.media.FFmpegVideoDecoder
import com.fenriro.sdk.ve.media.VideoDecoder
import com.fenriro.sdk.ve.media.VideoDecoderFactory

object DefaultVideoDecoderFactory : VideoDecoderFactory {
    private const val TAG = "VideoDecoderFactory"

    override fun getVideoDecoder(
        context: Context,
        sourceUri: Uri,
        output: DecoderOutputConfig,
        formatListener: VideoDecoder.FormatListener
    ) = when (output) {
        is DecoderOutputSurface -> AndroidMovieDecoder.getVideoDecoder(context, sourceUri, output, formatListener)
        is DecoderOutputBuffer -> FFmpegVideoDecoder(
            context = context,
            sourceUri = sourceUri,
            callback = output.callback,
            formatListener = formatListener
        )
    }.also {
        Log.d(TAG, "Select ${it::class.java.name} decoder with ${output::class.simpleName} output")
    }
}
