/*
 * Runs a video export and returns the outcome as a Result instead of throwing. export builds the
 * output Uri, picks a first codec configuration and hands off to exportInternal. exportInternal
 * runs one ExportTask per attempt and calls itself on failure: a decoding error is retried once
 * with the fallback decoder, and an encoding error is retried with the next configuration from
 * switchToFallback until that returns the same one. After a successful run, an optional preview is
 * made from the output, and the exported video is described with its duration read back from the
 * file. The single @Volatile exportTask field is shared with stopExport, so another thread sees
 * the current task.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.core.media.CodecConfiguration
import com.fenriro.sdk.core.media.DurationExtractor
import com.fenriro.sdk.export.data.ExportParams
import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.data.ExportedVideo
import com.fenriro.sdk.export.internal.exceptions.ExportDecodingException
import com.fenriro.sdk.export.internal.exceptions.ExportEncodingException
import com.fenriro.sdk.ve.ext.VideoEditorLicenceUtils
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.GifMaker
import com.fenriro.sdk.ve.render.IMaskRendererFactory

class ExportManager(
    private val videoDecoderFactory: VideoDecoderFactory,
    private val maskFactory: IMaskRendererFactory,
    private val gifMaker: GifMaker,
    private val videoDurationExtractor: DurationExtractor,
) {

    /**
     * Holds the running task, or the last one; createNewTask replaces it and stopExport reads it.
     */
    @Volatile
    private var exportTask: ExportTask? = null

    init {
        if (!VideoEditorLicenceUtils.supportsExportApi) {
            // Only a warning, export is not stopped here.
            Log.w("EditorLicense", "License token does not support Export API!")
        }
    }

    /**
     * Calls waitForFinish on any previous task before storing a new one, so only one task is held
     * at a time; each retry in exportInternal goes through here and gets a fresh task.
     */
    private fun createNewTask(): ExportTask {
        exportTask?.waitForFinish()
        exportTask = null

        val task = ExportTask()
        exportTask = task
        return task
    }


    /**
     * With no task stored yet this does nothing.
     */
    fun stopExport() {
        exportTask?.stop()
    }

    fun export(context: Context, params: ExportParams, listener: ExportProgressListener): Result<ExportedVideo> {
        return try {
            // Example: destDir "/x/out", fileName "clip" and fileExt ".mp4" give a Uri whose path
            // is /x/out/clip.mp4, and that path becomes the task's result file.
            val exportedVideoUri = Uri.parse(params.destDir.toString())
                .buildUpon()
                .appendPath(params.fileName + params.fileExt)
                .build()

            // useHevcIfPossible only steers this first choice; later configurations come from
            // switchToFallback.
            val firstCodecConfiguration = CodecConfiguration.findCodec(params.useHevcIfPossible)
            // Decoder and codec fallbacks are retried inside exportInternal; other exceptions, and
            // those left when no fallback remains, reach the catch below.
            exportInternal(context, firstCodecConfiguration, params, exportedVideoUri, listener, false)

            // The preview is made from the exported video, in place of an earlier export's;
            // Uri.EMPTY is used when there are no preview params or when no preview file was written.
            val preview = params.interactivePreviewParams?.let { previewParams ->
                gifMaker.make(exportedVideoUri.toString(), previewParams, overwrite = true)
                previewParams.destFile.takeIf { it.exists() }?.run { Uri.fromFile(this) } ?: Uri.EMPTY
            } ?: Uri.EMPTY

            // The duration is measured from the written file, not taken from params.
            Result.success(
                ExportedVideo(
                    sourceUri = exportedVideoUri,
                    width = params.size.width,
                    height = params.size.height,
                    soundTrackUri = params.extraAudioFile,
                    interactivePreviewUri = preview,
                    durationMs = videoDurationExtractor.extractDurationMilliSec(context, exportedVideoUri),
                )
            )
        } catch (e: Exception) {
            // Any Exception, including a decoding or encoding one left when no fallback remains,
            // becomes a failed Result; nothing is rethrown to the caller.
            Log.e("ExportTask", "Error while exporting media", e)
            Result.failure(e)
        }
    }

    /**
     * The decoder branch can recurse only once, because the flag goes from false to true; the
     * codec branch stops only when switchToFallback returns a configuration equal to the one
     * passed in.
     */
    private fun exportInternal(
        context: Context,
        codecConfiguration: CodecConfiguration,
        params: ExportParams,
        sourceUri: Uri,
        listener: ExportProgressListener,
        forceToUseFallbackDecoder: Boolean
    ) {
        try {
            // requireNotNull throws IllegalArgumentException when the Uri has no path; it is not
            // caught here and reaches export's catch.
            createNewTask().execute(
                context = context,
                progressListener = listener,
                videoDecoderFactory = videoDecoderFactory,
                maskFactory = maskFactory,
                resultFilePath = requireNotNull(sourceUri.path),
                params = params,
                mediaFormat = null,
                useFallbackDecoder = forceToUseFallbackDecoder,
            )

        } catch (exportException: ExportDecodingException) {
            Log.w("ExportTask", "Export error while decoding. Reason: ", exportException.cause)
            if (!forceToUseFallbackDecoder) {
                // Retry with the fallback decoder.
                Log.d("ExportTask", "Restart export!")
                // The codec configuration is kept, so a decoder retry can still be followed by
                // codec fallbacks.
                exportInternal(context, codecConfiguration, params, sourceUri, listener, true)
            } else {
                throw exportException
            }
        } catch (exportException: ExportEncodingException) {
            Log.w("ExportTask", "Export error while encoding. Codec = $codecConfiguration", exportException.cause)
            // Rerun with the fallback codec configuration.
            val nextCodecConfiguration = CodecConfiguration.switchToFallback(codecConfiguration)
            if (nextCodecConfiguration != codecConfiguration) {
                Log.d("ExportTask", "Restart export with configuration = $nextCodecConfiguration")
                // The decoder flag is carried over, so a fallback decoder chosen earlier stays in
                // use on codec retries.
                exportInternal(context, nextCodecConfiguration, params, sourceUri, listener, forceToUseFallbackDecoder)
            } else {
                throw exportException
            }
        }
    }
}
