/*
 * Runs one video export at a time on the calling thread. It turns each clip's playback length into
 * per-millisecond speed and frame-time tables, then sets up an EGL context, the mask renderer and
 * the effects drawer. It gathers clip and music audio sources, builds an EncodingBundle and hands
 * each clip in order to a VideoExportWork or a PictureExportWork. A ReentrantLock is held from the
 * start of execute through cleanup, so waitForFinish can block until the export is done. The
 * volatile stopIsRequested flag is checked between stages, and a failure in the main stage is
 * kept, cleanup still runs, and the failure is rethrown afterwards.
 */
package com.fenriro.sdk.export.internal

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.GLES20
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.util.SparseLongArray
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.VideoResolution
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.core.encoding.AudioEncodeData
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.gl.OffscreenSurface
import com.fenriro.sdk.core.media.MediaFormatParams
import com.fenriro.sdk.core.media.RecordingParams
import com.fenriro.sdk.core.params.ConsistencyMode
import com.fenriro.sdk.export.data.ExportParams
import com.fenriro.sdk.export.data.ExportProgressListener
import com.fenriro.sdk.export.internal.exceptions.ExportProcessException
import com.fenriro.sdk.export.internal.exceptions.ExportStoppedException
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.TimeUtils
import com.fenriro.sdk.ve.ext.getSpeedPosition
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.processing.MediaPositionExtractor
import com.fenriro.sdk.ve.render.GLEffectsDrawer
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.slideshow.FileTextureLoader
import com.fenriro.sdk.ve.slideshow.ScalerBalanced
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

internal class ExportTask {
    /**
     * Set by stop() from another thread and read between stages and before each clip; execute
     * clears it in its finally block.
     */
    @Volatile
    private var stopIsRequested = false
    /**
     * The work for the clip being processed, kept so that stop() can reach it from another thread.
     */
    @Volatile
    private var exportWork: BaseExportWork? = null

    private val lock = ReentrantLock()
    private val lockCondition = lock.newCondition()

    /**
     * The flag is set first so that processExport skips the remaining clips, and then the running
     * clip's work is stopped.
     */
    fun stop() {
        stopIsRequested = true
        exportWork?.stop()
        exportWork = null
    }

    /**
     * Returns at once when no export holds the lock. Otherwise it waits to take the lock, which
     * execute releases only after cleanup.
     */
    fun waitForFinish() {
        if (lock.isLocked) {
            lock.withLock { }
        }
    }

    @JvmOverloads
    fun execute(
        context: Context, progressListener: ExportProgressListener,
        videoDecoderFactory: VideoDecoderFactory, maskFactory: IMaskRendererFactory,
        resultFilePath: String, params: ExportParams, mediaFormat: MediaFormat? = null,
        useFallbackDecoder: Boolean
    ) {
        checkIfStopRequested()
        // The lock is taken only after the first stop check, so a stop requested before the export
        // starts throws ExportStoppedException without locking.
        lock.lock()
        val taskStart = SystemClock.elapsedRealtimeNanos()
        Log.d(TAG, " ======= EXPORT START ======= ")
        var error: Throwable? = null

        // The DurationHelper is given to the effects drawer and later supplies the total length
        // that music sources are clipped to.
        val helper = DurationHelper()
        helper.setVideoRanges(params.videoRangeList.data)
        
        val videos = params.videoRangeList.data
        // Keyed by clip index: speedData holds a speed for each millisecond of playback, timesData
        // holds the output time in ns at which each millisecond starts, and durations holds each
        // clip's speed-adjusted length in ns.
        val speedData = SparseArray<FloatArray>()
        val timesData = SparseArray<LongArray>()
        val durations = SparseLongArray()

        // Order matters: the arrays must exist before speed effects are written into them, and the
        // times are derived from the final speeds.
        allocateSpeedTimeArrays(videos, speedData, timesData)
        prepareSpeedArray(params.effects.speedStack, speedData)
        prepareTimesArray(videos, speedData, timesData, durations)

        //===========================================
        // Effects Drawer init and preparations
        //===========================================
        val eglCore = EglCore(null, 2)
        // A small offscreen surface only makes the EGL context current on this thread, so GL setup
        // and the drawers can be created; eglCore is later also passed to EncodingBundle.
        val dummySurface = OffscreenSurface(eglCore, 64, 64)
        dummySurface.makeCurrent()
        initGLDefaults(params.size)

        BnBGLUtils.checkGlError("Prepare GL in Export Thread")

        val maskRenderer = maskFactory.createMaskRenderer(params.size.width, params.size.height, ConsistencyMode.SYNCHRONOUS)
        val effectsDrawer = GLEffectsDrawer.getEffectsDrawer(
            maskRenderer,
            helper,
            params.effects.visualStack,
            params.size.width, params.size.height,
            true
        )
        //===========================================
        // .mp4 file encoding preparations
        //===========================================

        var encoding: EncodingBundle? = null
        // Failures in this block are stored in error instead of being thrown, so the encoder and
        // GL resources below are released first.
        try {
            checkIfStopRequested()
            //===========================================
            // Prepare params
            //===========================================
            val isOriginal = params.resolution == VideoResolution.Original

            val videoAudioSources = getVideoAudioSources(context, params, videos, durations)
            val audioSources = getAudioSources(params, helper)

            val audioThreadFactory = ExportAudioThreadFactory(context, audioSources, videoAudioSources, params.effects.speedStack)
            // When there is no clip or music audio at all, empty audio data is passed; otherwise
            // the extra audio file is used as a single-buffer source.
            val audio = if ((audioSources + videoAudioSources).isEmpty()) AudioEncodeData.empty else AudioEncodeData.getSingleBufferSource(params.extraAudioFile)
            // A format supplied by the caller wins; otherwise one is built from the export size,
            // the HEVC preference, the highest clip speed and whether the original resolution is
            // kept.
            val exportMediaFormat = mediaFormat ?: RecordingParams.prepareExportVideoFormat(params.size,
                params.useHevcIfPossible,  params.videoRangeList.data.maxOf { it.speed },isOriginal)
            // The codec list is used here only to build the capabilities text for the log line
            // below.
            val codecInfos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.toList()
            val format = MediaFormatParams(exportMediaFormat, codecInfos)

            Log.d(TAG, "Encoding bundle:\n$resultFilePath; \n${params.resolution}(${params.size}); ${format.exportCapabilitiesInfoText}")
            // Audio encode progress is forwarded to the listener as the encoded size; the second
            // callback argument is ignored.
            encoding = EncodingBundle(resultFilePath, audioThreadFactory, audio, eglCore, exportMediaFormat, params) { encodedSize, _ ->
                progressListener.onAudioEncoded(encodedSize)
            }
            checkIfStopRequested()

            //===========================================
            // Main Processing
            //===========================================
            val processingStart = SystemClock.elapsedRealtimeNanos()
            processExport(
                context, videoDecoderFactory, params, videos,
                encoding, effectsDrawer,
                speedData, timesData, durations, useFallbackDecoder,
                progressListener
            )

            // A stop during processExport only skips the remaining clips, so this check turns it
            // into ExportStoppedException.
            checkIfStopRequested()
            logExecution("Total processing", processingStart)
        } catch (e: Throwable) {
            error = e
        }
        //===========================================
        // .mp4 file encoding finishing
        //===========================================
        try {
            // encoding is still null when the failure came before EncodingBundle was built.
            encoding?.finish()

            //===========================================
            // Effects Drawer finishing
            //===========================================
            effectsDrawer.release()
            maskRenderer.release()
            eglCore.release()
            dummySurface.release()

            logExecution("Done Video: ${params.resolution}(${params.size}); ${helper.totalDuration} ms; $resultFilePath", taskStart)
            Log.d(TAG, " ======= EXPORT FINISHED ======= ")
        } finally {
            // The flag is cleared before unlocking so the next export starts unstopped; callers
            // waiting in waitForFinish wake when the lock is released.
            stopIsRequested = false
            lockCondition.signalAll()
            lock.unlock()
        }

        // Rethrown only after cleanup and unlock, so the caller gets the failure from the main
        // stage.
        if (error != null) {
            throw error
        }
    }

    private fun checkIfStopRequested() {
        if(stopIsRequested)
            throw ExportStoppedException()
    }

    private fun processExport(
        context: Context, videoDecoderFactory: VideoDecoderFactory, params: ExportParams,
        videoRanges: List<VideoRecordRange>, encoding: EncodingBundle,
        effectsDrawer: GLEffectsDrawer, speedData: SparseArray<FloatArray>, timesData: SparseArray<LongArray>,
        durations: SparseLongArray, useFallbackDecoder: Boolean, progressListener: ExportProgressListener
    ) {
        // One single-thread executor is shared by every VideoExportWork in this export and is shut
        // down after the last clip.
        val calculationExecutor = Executors.newSingleThreadExecutor()

        // Progress denominator: the sum of unscaled playback durations in ms, while videoPosition
        // advances by the speed-adjusted durations in ns.
        val totalDuration = videoRanges.sumOf { it.providePlaybackDurationMs() }
        var videoPosition = 0L

        videoRanges.forEachIndexed { index, videoRange ->
            if (stopIsRequested) {
                return@forEachIndexed
            }
            val processingUnit: BaseExportWork = if (isVideoFile(videoRange.mimeType)) {
                VideoExportWork(
                    context, videoDecoderFactory, params, index, videoPosition,
                    effectsDrawer, encoding,
                    timesData[index], speedData[index],
                    videoRange, useFallbackDecoder, calculationExecutor
                )
            } else {
                // Any failure while opening the picture or building its work is reported as
                // ExportProcessException; an unknown mime type is already thrown by isVideoFile
                // above.
                try {
                    val pfd = context.contentResolver.openFileDescriptor(videoRange.sourceUri, "r")
                    PictureExportWork(
                        params, index, videoPosition,
                        durations[index], effectsDrawer, encoding,
                        timesData[index], speedData[index],
                        FileTextureLoader(pfd, params.size),
                        ScalerBalanced()
                    )
                } catch (e: Exception) {
                    throw ExportProcessException("Error make video from picture on ${params.fileName}")
                }
            }
            exportWork = processingUnit
            // Progress is the clip's timeline start in ms plus the reported position, as a rounded
            // percentage; a clip starting at 4000 ms that reports 1000 ms of a 10000 ms total
            // gives 50.
            val exportProgressListener = BaseExportWork.OnProcessedPositionListener { recordMilliseconds ->
                val position = CoreTimeUtils.nano2milli(videoPosition) + recordMilliseconds
                val progress = ((position.toFloat()) / totalDuration * 100).roundToInt()
                progressListener.onProgress(progress)
            }
            exportWork?.decode(exportProgressListener)
            // The next clip starts where this one ends on the speed-adjusted timeline.
            videoPosition += durations[index]
        }

        calculationExecutor.shutdown()
    }

    /**
     * Builds each clip's frame-time table from its speeds. times[0] is 0, and times[k] is the sum
     * of one-millisecond steps for ms 0 to k-1, each step being TimeUtils.milli2nanoWithSpeed(1,
     * speed of that ms). For a 3 ms clip with a step of d ns, times becomes [0, d, 2d] and the
     * duration is 3d. speeds[0] is read, so each clip needs at least one millisecond.
     */
    private fun prepareTimesArray(
        videoRanges: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
        durations: SparseLongArray
    ) {
        for (i in videoRanges.indices) {
            val times = timesData[i]
            val speeds = speedData[i]
            var timeNs = 0L
            // speed lags one index behind vx: the step added before times[vx] uses the speed of ms
            // vx-1.
            var speed = speeds[0]
            for (vx in 1 until times.size) {
                timeNs += TimeUtils.milli2nanoWithSpeed(1, speed)
                times[vx] = timeNs
                speed = speeds[vx]
            }
            // The last millisecond's step counts only toward the clip's duration.
            timeNs += TimeUtils.milli2nanoWithSpeed(1, speed)
            durations.append(i, timeNs)
        }
    }

    /**
     * Writes each speed effect's value over its span in list order, so a later effect overwrites
     * an overlapping earlier one. startWindow and endWindow are clip indices, and startTime and
     * endTime are millisecond indices inside those clips; the end window is clamped to the last
     * clip and the end position to that clip's length. For windows 0 to 2, startTime 500 and
     * endTime 300, it covers clip 0 from ms 500 to its end, all of clip 1, and ms 0 to 299 of clip
     * 2.
     */
    private fun prepareSpeedArray(speedEffects: List<SpeedTimedEffect>, speedData: SparseArray<FloatArray>) {
        for (speedEffect in speedEffects) {
            val startWindow = speedEffect.startWindow
            val endWindow = min(speedEffect.endWindow, speedData.size() - 1)
            val startWindowPosition = speedEffect.startTime
            val endWindowPosition = speedEffect.endTime
            // Within a single clip, the span runs from startTime up to but not including endTime.
            if (startWindow == endWindow) {
                val speeds = speedData[startWindow]
                val win = min(speeds.size, endWindowPosition)
                for (x in startWindowPosition until win) {
                    speeds[x] = speedEffect.speedValue
                }
            } else {
                val startSpeeds = speedData[startWindow]
                for (x in startWindowPosition until startSpeeds.size) {
                    startSpeeds[x] = speedEffect.speedValue
                }
                val endSpeeds = speedData[endWindow]
                val win = min(endSpeeds.size, endWindowPosition)
                for (x in 0 until win) {
                    endSpeeds[x] = speedEffect.speedValue
                }
                for (vx in startWindow + 1 until endWindow) {
                    val speeds = speedData[vx]
                    for (x in speeds.indices) {
                        speeds[x] = speedEffect.speedValue
                    }
                }
            }
        }
    }

    /**
     * Builds one audio source for each clip whose file can be read and places it at the clip's
     * position on the speed-adjusted timeline. A clip whose extraction fails is left out without
     * error, but both offsets still advance, so later clips keep their positions.
     */
    private fun getVideoAudioSources(
        context: Context, params: ExportParams,
        videoRanges: List<VideoRecordRange>, durations: SparseLongArray
    ): List<ExportAudioSource> {

        val audioSources = mutableListOf<ExportAudioSource>()
        var startOnTimeline = 0L
        var startOnSourceMs = 0L
        videoRanges.forEachIndexed { i, it ->
            val duration = CoreTimeUtils.nano2milli(durations[i])
            runCatching {
                val uri = it.sourceUri
                val mediaPositionExtractor = MediaPositionExtractor(context, uri, false)
                // Audio starts at playFromMs or at the file's first audio position (microseconds
                // rounded up to ms), whichever is later; playFromMs 0 with audio starting at 1500
                // µs gives 2 ms.
                val audioSourceStartTime = it.playFromMs.coerceAtLeast(
                    ceil(mediaPositionExtractor.extractStartPositionMicroSec(Long.MIN_VALUE) / 1000.0).toLong()
                )
                val audioPlayDuration = (it.playToMs - audioSourceStartTime).coerceAtMost(mediaPositionExtractor.extractEndPositionMicroSec(Long.MAX_VALUE))
                // When audio starts after playFromMs, the gap is mapped through the speed stack
                // from this clip's source offset and added to the clip's timeline start.
                val startOnTimelineCorrected = params.effects.speedStack.getSpeedPosition(
                    audioSourceStartTime - it.playFromMs,
                    startOnSourceMs
                )
                mediaPositionExtractor.close()
                // The timeline duration is the clip's speed-adjusted length; every clip source
                // uses the shared video volume and no fade.
                ExportAudioSource(it.mediaId, uri, audioSourceStartTime, duration, startOnTimeline + startOnTimelineCorrected, audioPlayDuration, params.volumeVideo, FadeEffect.EMPTY)
            }.onSuccess {
                audioSources += it
            }
            startOnTimeline += duration
            startOnSourceMs += it.providePlaybackDurationMs()
        }

        return audioSources
    }

    /**
     * Places each music effect on the speed-adjusted timeline and shortens it so it ends no later
     * than the timeline does. With a 10000 ms timeline, a mapped start of 8000 ms and an effect
     * length of 5000 ms, the duration is min(10000, 13000) - 8000 = 2000 ms.
     */
    private fun getAudioSources(params: ExportParams, durationHelper: DurationHelper): List<ExportAudioSource> {
        val totalTimelineDuration = params.effects.speedStack.getSpeedPosition(durationHelper.totalDuration.toLong())
        val audioMusicEffects = params.musicEffects

        val audios = ArrayList<ExportAudioSource>(10)
        for (effect in audioMusicEffects) {
            val audioSource = effect.playUri
            val startOnTimelineMs = params.effects.speedStack.getSpeedPosition(effect.startOnTimelineMs)
            val duration = min(totalTimelineDuration, startOnTimelineMs + effect.normalSpeedEffectDurationMs) - startOnTimelineMs
            audios.add(
                ExportAudioSource(
                    effect.uuid, audioSource, effect.startOnSourceMs,
                    duration, startOnTimelineMs, duration, effect.volume, effect.fadeEffect
                )
            )
        }
        return audios
    }

    /**
     * Allocates, for each clip, one speed slot and one time slot per millisecond of playback
     * duration, and returns the total slot count across all clips.
     */
    private fun allocateSpeedTimeArrays(
        videoRanges: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>
    ): Int {
        var totalFramesCount = 0
        for (i in videoRanges.indices) {
            val videoRange = videoRanges[i]
            val recordDurationMs = videoRange.providePlaybackDurationMs().toInt()
            totalFramesCount += recordDurationMs
            val speeds = FloatArray(recordDurationMs)
            speeds.fill(1.0f)
            speedData.put(i, speeds) // this array fills empty regions to speed (1.0)
            timesData.put(i, LongArray(recordDurationMs)) //this array fills times of video frames
        }
        return totalFramesCount
    }

    /**
     * The viewport uses the export size rather than the 64×64 dummy surface. Blending is disabled
     * and then configured again by BnBGLUtils.setupBlend, which runs last.
     */
    private fun initGLDefaults(videoSize: Size) {
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glViewport(0, 0, videoSize.width, videoSize.height)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        BnBGLUtils.setupBlend()
    }

    /**
     * Only the VIDEO and PICTURE types are accepted; any other mime type aborts processExport with
     * ExportProcessException.
     */
    private fun isVideoFile(mimeType: String): Boolean {
        return when (SupportedMediaResourceType.findTypeByMimeType(mimeType)) {
            SupportedMediaResourceType.VIDEO -> true
            SupportedMediaResourceType.PICTURE -> false
            else -> throw ExportProcessException("Unknown file mimetype $mimeType")
        }
    }

    /**
     * By default, measures from startTimeNs to now, both taken from elapsedRealtimeNanos.
     */
    private fun logExecution(msg: String, startTimeNs: Long, endTimeNs: Long = SystemClock.elapsedRealtimeNanos()) {
        val executionTimeMs = CoreTimeUtils.formatNsToMs(endTimeNs - startTimeNs)
        Log.d(TAG, "$msg. Execution = $executionTimeMs ms")
    }

    companion object {
        const val TAG = "ExportTask"
    }
}
