/*
 * Runs a background work thread that turns a list of video time ranges into thumbnail bitmaps and
 * sends the thumbnail layout and the results through the sender. setRequestParams must come first:
 * it works out how many thumbs each range gets, reshapes the bitmap cache, sends that layout and
 * hands per-range parameters to the workers. The collect methods then map time ranges to thumb
 * index ranges and offer them to each worker in turn until one succeeds. Each worker reports
 * bitmaps through a callback, which writes them into the cache and sends the whole cache again.
 */
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Log
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.ext.containedIn
import com.fenriro.sdk.core.threads.BaseWorkThread
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Thumbnail collector
 */
class ThumbCollectorThread(
    private val context: Context,
    private val sender: VideoThumbsMessageSender,
) : BaseWorkThread<ThumbCollectorHandler>(TAG) {

    companion object {
        private const val TAG = "ThumbCollectorThread"

        /**
         * Loads the native library once, when the class is first initialized.
         */
        init {
            System.loadLibrary("native-ve-sdk")
        }
    }

    /**
     * Volatile because shouldUpdateParams may read it from a thread other than the one that writes
     * it.
     */
    @Volatile
    private var thumbRequestParams: ThumbRequestParams? = null

    /**
     * Null until setRequestParams runs and again after postRunClear. While it is null, collectAll
     * and collectVideoRangeMs do nothing.
     */
    private var calculatedMeta: ResultVideoThumbsMeta? = null
    /**
     * Per range uuid, one slot per thumb index, kept in range order. A null slot means the thumb
     * has not been collected yet.
     */
    private var collectedThumbnails: LinkedHashMap<ParcelUuid, MutableList<Bitmap?>> = linkedMapOf()

    /**
     * Index ranges from the last accepted request, so a repeated identical request is skipped.
     * Cleared on stop so the same indices can be collected again.
     */
    private var previousCollectedIndices: List<IntRange> = emptyList()

    @Volatile
    private var stopRequested: Boolean = false
    private var isFirstFrameCollectionInProgress: Boolean = false

    /**
     * Routes worker results into handleThumbnailResult, which updates the cache and sends it.
     */
    private val workerCallback: ThumbCollectorWorkerCallback =
        object : ThumbCollectorWorkerCallback {
            override fun handleThumbnailResult(uuid: ParcelUuid, index: Int, bitmap: Bitmap?) {
                Log.d(TAG, "handleThumbnailResult $uuid $index")
                this@ThumbCollectorThread.handleThumbnailResult(uuid, index, bitmap)
            }
        }

    private var workers: List<ThumbCollectorWorker> = emptyList()

    override fun constructHandler(): ThumbCollectorHandler =
        ThumbCollectorHandler(this)

    /**
     * Destroys the workers and drops the layout. setRequestParams must run again before any
     * collection, and it rebuilds the workers.
     */
    override fun postRunClear() {
        Log.d(TAG, "postRunClear")
        workers.forEach { it.destroy() }
        workers = emptyList()
        calculatedMeta = null
    }

    /**
     * Stops the workers and disposes the sender before the base interrupt. A first-frame pass that
     * is still running sees isInterrupted and ends.
     */
    override fun interrupt() {
        stopCollection()
        sender.dispose()
        super.interrupt()
    }

    internal fun shouldUpdateParams(params: ThumbRequestParams): Boolean =
        params != thumbRequestParams

    /**
     * The meta is stored and sent before the workers get parameters, so a thumbnail callback can
     * always find its uuid in the cache.
     */
    internal fun setRequestParams(params: ThumbRequestParams) {
        thumbRequestParams = params

        val meta = calculateMeta(params).also {
            calculatedMeta = it
            updateThumbnailsList(it)
            sender.sendVideoThumbsMeta(it)

            Log.d(TAG, "meta: $it")
        }

        if (workers.isEmpty()) {
            workers = createThumbWorkers()
        }

        // meta ranges come from mapping videoRequestParams, so zip pairs each request with its own
        // meta by position.
        val thumbParams = params.videoRequestParams.zip(meta.videoRangesThumbsMeta) { videoParams, meta ->
            ThumbSingleVideoParams(
                meta,
                videoParams
            )
        }

        workers.forEach { worker ->
            worker.setParams(
                params.config,
                thumbParams
            )
        }
    }

    internal fun stopCollection() {
        // A stop during the first-frame pass is ignored, so that pass is never cut short by
        // stopCollection.
        if(isFirstFrameCollectionInProgress) return
        Log.d(TAG, "stopCollection")
        stopRequested = true
        previousCollectedIndices = emptyList()
        workers.forEach {
            it.stop()
        }
    }

    internal fun collectFirstFrames() {
        Log.d(TAG, "Collect first frames")
        isFirstFrameCollectionInProgress = true
        // takeWhile counts workers that failed in a row and ends at the first one that succeeds,
        // or on interrupt.
        val failedWorkers = workers.takeWhile { worker ->
            if (isInterrupted) {
                return@takeWhile false
            }

            !worker.collectFirstFrames()
        }

        // An error is sent only when every worker failed. With no workers, 0 equals 0, so the
        // error is sent too.
        if (failedWorkers.size == workers.size) {
            sender.sendError(IOException("Cannot collect part of thumbs"))
        }
        isFirstFrameCollectionInProgress = false
        Log.d(TAG, "First frames collected, failed: ${failedWorkers.size}")
    }

    internal fun collectAll() {
        val durations = calculatedMeta?.videoRangesThumbsMeta?.map {
            // Uses until so the end stays below the duration. For example, 1000 ms becomes 0..999,
            // which keeps the last index inside thumbsCount.
            0L until TimeUnit.MICROSECONDS.toMillis(it.durationMicroSec)
        } ?: return
        collectVideoRangeMs(durations)
    }

    internal fun collectVideoRangeMs(rangesMs: List<LongRange>) {
        stopRequested = false
        isFirstFrameCollectionInProgress = false
        val meta = calculatedMeta ?: return

        val indices = getThumbsIndicesFromTime(meta, rangesMs)

        if (previousCollectedIndices == indices) {
            return
        }
        previousCollectedIndices = indices
        Log.d(TAG, "Collect indices $indices")

        // Same first-success rule as collectFirstFrames. A stop request ends the loop early
        // without sending an error.
        val failedWorkers = workers.takeWhile { worker ->
            if (stopRequested || isInterrupted) {
                return@takeWhile false
            }

            !worker.collect(indices)
        }

        if (failedWorkers.size == workers.size) {
            sender.sendError(IOException("Cannot collect part of thumbs"))
        }
        Log.d(TAG, "Collected, failed: ${failedWorkers.size}")
    }

    private fun createThumbWorkers(): List<ThumbCollectorWorker> = buildList {
        add(FFmpegThumbCollector(context, workerCallback))
    }

    private fun calculateMeta(
        params: ThumbRequestParams
    ): ResultVideoThumbsMeta {
        val config = params.config
        val requestParams = params.videoRequestParams

        val totalDuration = requestParams.sumOf {
            TimeUnit.MILLISECONDS.toMicros(it.videoTimeRangeMs.run { last - first })
        }

        val requestedDuration =
            TimeUnit.MILLISECONDS.toMicros(config.maxTotalDurationMs)

        // Without fillEntireScreen, the screen always spans maxTotalDurationMs, even when the
        // videos are shorter.
        val durationScreenScaleMicroSec = if (config.fillEntireScreen) {
            minOf(totalDuration, requestedDuration)
        } else {
            requestedDuration
        }

        // For example, numPerScreen 10 with a 4,000,000 µs screen span gives 400,000 µs per thumb.
        val microSecPerFrame = (durationScreenScaleMicroSec / config.numPerScreen).toDouble()

        val videoRangesThumbsMeta = requestParams.map { params ->
            val durationMicroSec =
                TimeUnit.MILLISECONDS.toMicros(params.videoTimeRangeMs.last - params.videoTimeRangeMs.first)

            // Continuing that example, a 1,000 ms range gives 2.5, so thumbsCount is 3 and the
            // last thumb covers 0.5 of a slot. An exact 3.0 gives 3 thumbs, and the remainder is
            // set to 1.0 (a full last slot).
            val numThumbsFloat = durationMicroSec / microSecPerFrame
            var remainder = numThumbsFloat % 1
            if (remainder == 0.0) {
                remainder = 1.0
            }

            ResultVideoThumbsMeta.SingleVideoRangeThumbsMeta(
                uuid = params.uuid,
                startOnSourceMicroSec = TimeUnit.MILLISECONDS.toMicros(params.videoTimeRangeMs.first),
                durationMicroSec = durationMicroSec,
                thumbsCount = ceil(numThumbsFloat).toInt(),
                rotation = params.rotation,
                lastThumbRemainderPart = remainder
            )
        }

        return ResultVideoThumbsMeta(
            totalDurationMicroSec = totalDuration,
            totalThumbsCount = videoRangesThumbsMeta.sumOf { it.thumbsCount },
            videoRangesThumbsMeta = videoRangesThumbsMeta,
            durationScreenScaleMicroSec = durationScreenScaleMicroSec
        )
    }

    /**
     * Keeps existing bitmaps by uuid and index. Lists are cut or padded with nulls to the new
     * count, and uuids missing from the new meta are dropped.
     */
    private fun updateThumbnailsList(meta: ResultVideoThumbsMeta) {
        val newThumbsCollectedMap = meta.videoRangesThumbsMeta.map {
            val list = collectedThumbnails[it.uuid]
            it.uuid to List(it.thumbsCount) { index ->
                list?.getOrNull(index) // thumb can exist or not
            }.toMutableList()
        }

        collectedThumbnails = newThumbsCollectedMap.toMap(LinkedHashMap())
    }

    private fun getThumbsIndicesFromTime(
        meta: ResultVideoThumbsMeta,
        rangeTimesMs: List<LongRange>
    ): List<IntRange> {
        val videoRanges = meta.videoRangesThumbsMeta
        // A count mismatch yields an empty list, which is then stored and offered to the workers.
        if(videoRanges.size != rangeTimesMs.size) {
            return emptyList()
        }
        return videoRanges.zip(rangeTimesMs).map { (videoRangeMeta, rangesMs) ->
            val videoRangeDurationMs =
                TimeUnit.MICROSECONDS.toMillis(videoRangeMeta.durationMicroSec)
            val positiveRange = rangesMs.containedIn(0..videoRangeDurationMs)

            if (positiveRange.isEmpty()) {
                return@map IntRange.EMPTY
            }
            // For example, with 1000 ms and 3 thumbs the interval is 333.33 ms, so 0..999 maps to
            // indices 0..2.
            val oneThumbIntervalMs: Double = videoRangeDurationMs.toDouble() / videoRangeMeta.thumbsCount
            val firstThumbIndex = floor(positiveRange.first / oneThumbIntervalMs).toInt()
            val lastThumbIndex = floor(positiveRange.last / oneThumbIntervalMs).toInt()
            return@map IntRange(firstThumbIndex, lastThumbIndex)
        }
    }

    /**
     * getValue throws if the uuid is not in the cache.
     */
    private fun handleThumbnailResult(uuid: ParcelUuid, index: Int, bitmap: Bitmap?) {
        if (isInterrupted) return
        val thumbs = collectedThumbnails.getValue(uuid)
        // A null result at index 0 is not stored, so it never overwrites an existing first frame.
        // Null results at other indices do overwrite.
        if (index != 0 || bitmap != null) {
            thumbs[index] = bitmap
        }
        sender.sendThumbnails(collectedThumbnails)
    }

    /**
     * Layout sent to the sender: total duration, total thumb count, the span one screen shows, and
     * per-range counts.
     */
    data class ResultVideoThumbsMeta(
        val totalDurationMicroSec: Long,
        val totalThumbsCount: Int,
        val videoRangesThumbsMeta: List<SingleVideoRangeThumbsMeta>,
        val durationScreenScaleMicroSec: Long,
    ) {

        data class SingleVideoRangeThumbsMeta(
            val uuid: ParcelUuid,
            val startOnSourceMicroSec: Long,
            val durationMicroSec: Long,
            val thumbsCount: Int,
            val rotation: Rotation,
            val lastThumbRemainderPart: Double
        )
    }
}
