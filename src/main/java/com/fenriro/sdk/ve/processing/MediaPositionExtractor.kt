package com.fenriro.sdk.ve.processing

import android.content.Context
import android.net.Uri
import java.io.Closeable

/**
 * The key-frame-aligned start and end positions of a file's video or audio stream.
 */
class MediaPositionExtractor(context: Context, uri: Uri, video: Boolean) : Closeable {

    private val extractor = ExtractorInternal.getInstance(context, uri, video)

    fun extractStartPositionMicroSec(initialStartUs: Long): Long = extractor.extractStartPositionMicroSec(initialStartUs)

    fun extractEndPositionMicroSec(initialEndUs: Long): Long = extractor.extractEndPositionMicroSec(initialEndUs)

    override fun close() = extractor.release()
}
