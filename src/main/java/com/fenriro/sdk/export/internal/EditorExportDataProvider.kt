/*
 * Turns one editor export request into a list of per-output export parameters, then runs those
 * exports in a coroutine and returns one result per output. requestExportAsync maps each
 * ExportParams from exportParamsProvider in three steps. It adds the expired-token watermark when
 * the export API is unsupported, resolves the output resolution and pixel size, and rescales
 * certain rect-based effects when a different resolution was requested. exportAsync then exports
 * the list in order through exportManager and pairs each result with a VideoInfo summary. Previews
 * go through previewAsync on the IO dispatcher, and stopping delegates to exportManager.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import android.os.SystemClock
import android.util.Size
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.optimalResolution
import com.fenriro.sdk.core.data.FileMetadataRetriever
import com.fenriro.sdk.core.ext.getTitle
import com.fenriro.sdk.core.ext.toPx
import com.fenriro.sdk.export.data.ExportParams
import com.fenriro.sdk.export.data.ExportParamsProvider
import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.data.ExportResultData
import com.fenriro.sdk.export.data.ExportTaskParams
import com.fenriro.sdk.export.data.ExportedPreview
import com.fenriro.sdk.ve.data.ImageSaverHelper
import com.fenriro.sdk.ve.data.VideoInfo
import com.fenriro.sdk.ve.domain.infoSourceType
import com.fenriro.sdk.ve.effects.watermark.BitmapWatermarkBuilder
import com.fenriro.sdk.ve.effects.watermark.ExpiredTokenWatermarkProvider
import com.fenriro.sdk.ve.effects.watermark.WatermarkAlignment
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.VideoEditorLicenceUtils
import com.fenriro.sdk.ve.ext.withWatermark
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.Result

internal class EditorExportDataProvider(
    val context: Context,
    val imageSaverHelper: ImageSaverHelper,
    val previewOffsetMs: Long,
    val exportManager: ExportManager,
    val maskRendererFactory: IMaskRendererFactory,
    val videoDecoderFactory: VideoDecoderFactory,
    private val exportParamsProvider: ExportParamsProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val hardwareClassProvider: HardwareClassProvider,
) : ExportDataProvider {

    /**
     * The scope's default dispatcher is main, but every async launched here overrides it with the
     * IO dispatcher.
     */
    private val scope = CoroutineScope(CoroutineDispatcherProvider.main)

    override fun requestExportAsync(
        params: ExportTaskParams,
        progressListener: ExportProgressListener,
    ): Deferred<List<ExportResultData>> {
        // Each ExportParams becomes one output, and the order of this list is the order of the
        // returned results.
        val exportList = exportParamsProvider.provideExportParams(
            params.effects,
            params.videoRanges,
            params.musicEffects,
            params.videoVolume,
        ).map { exportParams ->
            // Without export API support the effects get the expired token watermark
            val effects = if (!VideoEditorLicenceUtils.supportsExportApi) {
                // Drawables of type 5 are removed first, then the watermark is attached at the
                // bottom right with a right margin of 16f converted by toPx.
                exportParams.effects
                    .removeByType(5)
                    .withWatermark(
                        BitmapWatermarkBuilder(ExpiredTokenWatermarkProvider(context)),
                        WatermarkAlignment.BottomRight(marginRightPx = 16f.toPx)
                    )
            } else {
                exportParams.effects
            }
            // Exact and Optimal resolutions both go through mediaSizeResolver with the task's
            // aspect ratio, while Original keeps its resolution and takes the size from the first
            // source's metadata.
            val (resolution, size) = when (val resolution = exportParams.resolution) {
                is VideoResolution.Exact ->
                    mediaSizeResolver.resolveResolution(resolution) to mediaSizeResolver.resolveSize(
                        resolution,
                        params.aspectRatio
                    )

                is VideoResolution.Original -> resolution to (
                    exportParams.videoRangeList
                        .data
                        .first()
                        .sourceUri
                        .let { FileMetadataRetriever.getForUri(context, it) }
                        ?.use { retriever ->
                            when (retriever.videoRotationDegrees) {
                                // A 1920x1080 stream tagged with 90 or 270 degrees becomes
                                // Size(1080, 1920), matching the displayed orientation. If no
                                // retriever is available the size falls back to Size(0, 0), and
                                // first() throws on an empty range list.
                                90, 270 -> Size(retriever.height, retriever.width)
                                else -> Size(retriever.width, retriever.height)
                            }
                        }
                        ?: Size(0, 0)
                    )

                is VideoResolution.Optimal -> hardwareClassProvider
                    .provideHardwareClass()
                    .optimalResolution
                    .let { optimal ->
                        mediaSizeResolver.resolveResolution(optimal) to
                            mediaSizeResolver.resolveSize(optimal, params.aspectRatio)
                    }
            }
            val requestedResolution = params.mediaResolutionInfo
            // The identity check means a requested info that is the same object as the export
            // resolution skips rescaling. Example: output width 720 with requested size 1080 gives
            // a scale of about 0.667.
            if (requestedResolution != null && requestedResolution !== exportParams.resolution) {
                // Rect based drawables are rescaled to the output width
                val scale = size.width.toFloat() / requestedResolution.size
                effects.apply {
                    // The stack is copied before clear() so the loop iterates a snapshot and
                    // re-adds effects in their original order. When no watermark was applied,
                    // effects is exportParams.effects itself, so its stack is rewritten in place.
                    val allElements = visualStack.toList()
                    visualStack.clear()
                    allElements.forEach { effect ->
                        val newEffect = if (effect.drawable.type == 7 ||
                            effect.drawable.type == 2 ||
                            effect.drawable.type == 6 ||
                            effect.drawable.type == 10
                        ) {
                            // Matching effects are copied before scaling, so the original effect
                            // objects keep their rect parameters.
                            effect.createCopy().also { it.scaleRectParams(scale) }
                        } else {
                            effect
                        }

                        visualStack.add(newEffect)
                    }
                }
            }

            // Only resolution, aspect ratio, effects and size are replaced; every other export
            // field is carried over unchanged.
            exportParams.copy(
                resolution = resolution,
                aspectRatio = params.aspectRatio,
                effects = effects,
                size = size
            )
        }

        return exportAsync(
            exportList = exportList,
            progressListener = progressListener
        )
    }

    override fun requestPreviewAsync(params: ExportTaskParams): Deferred<Result<ExportedPreview>> {
        return scope.async(CoroutineDispatcherProvider.IO) {
            previewAsync(
                params = params,
                exportDataProvider = this@EditorExportDataProvider
            )
        }
    }

    override fun requestStopExport() {
        exportManager.stopExport()
    }

    /**
     * All exports run one after another inside a single coroutine, so one slow export delays the
     * ones after it.
     */
    private fun exportAsync(
        exportList: List<ExportParams>,
        progressListener: ExportProgressListener
    ): Deferred<List<ExportResultData>> {
        return scope.async(CoroutineDispatcherProvider.IO) {
            exportList.map { exportParams ->
                val startTime = SystemClock.elapsedRealtimeNanos()
                val exportResult = exportManager.export(context, exportParams, progressListener)
                // The helper gets every range, so positions inside one range can be mapped onto
                // the whole timeline.
                val duration = DurationHelper().apply {
                    setVideoRanges(exportParams.videoRangeList.data)
                }
                val videoInfo = VideoInfo(
                    exportTaskDurationMs = TimeUnit.NANOSECONDS.toMillis(
                        SystemClock.elapsedRealtimeNanos() - startTime
                    ),
                    exportedVideoDurationMs = exportResult.getOrNull()?.durationMs ?: 0L,
                    size = exportParams.size,
                    aspectRatio = exportParams.aspectRatio.aspect,
                    effects = exportParams.effects,
                    musicEffects = exportParams.musicEffects,
                    sources = exportParams.videoRangeList.data.mapIndexed { index, remappedVideoRange ->
                        with(remappedVideoRange) {
                            // Start and end are turned from positions within range index into
                            // total timeline positions; play bounds are truncated to Int first.
                            VideoInfo.VideoInfoRange(
                                title = sourceUri.getTitle(context),
                                type = remappedVideoRange
                                    .infoSourceType()
                                    .name
                                    .lowercase(Locale.ENGLISH),
                                duration = durationMs,
                                startMs = duration
                                    .getTotalPositionFromWindowPosition(index, playFromMs.toInt()).toLong(),
                                endMs = duration
                                    .getTotalPositionFromWindowPosition(index, playToMs.toInt()).toLong(),
                            )
                        }
                    }
                )

                // The Result is passed through as is, so callers must check each entry for
                // failure.
                ExportResultData(exportResult, videoInfo)
            }
        }
    }
}
