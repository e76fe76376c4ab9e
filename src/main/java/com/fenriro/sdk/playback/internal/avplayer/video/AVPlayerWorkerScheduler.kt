package com.fenriro.sdk.playback.internal.avplayer.video

import com.fenriro.sdk.ve.processing.VideoDecoderWorker
import java.util.concurrent.Executors

/**
 * Runs up to [maxWorkers] decoder workers at once; the others wait in order of scheduling.
 * Scheduling under a new key (the current decoder after a seek or a switch) drops the workers
 * still waiting under the old one.
 */
internal class AVPlayerWorkerScheduler(private val maxWorkers: Int) {

    private val executor = Executors.newFixedThreadPool(maxWorkers)
    private val waiting = LinkedHashMap<Int, VideoDecoderWorker>()
    private val submitted = mutableSetOf<Int>()
    private var currentKey = -1

    /**
     * Ids of the workers that run or are about to.
     */
    val submittedIds: Set<Int>
        @Synchronized get() = submitted.toSet()

    @Synchronized
    fun scheduleIfNeeded(key: Int, worker: VideoDecoderWorker) {
        if (key != currentKey) {
            currentKey = key
            waiting.clear()
        }
        if (worker.id !in submitted) {
            waiting[worker.id] = worker
            submitWaiting()
        }
    }

    @Synchronized
    fun onWorkerFinished(worker: VideoDecoderWorker) {
        submitted -= worker.id
        waiting.remove(worker.id)
        submitWaiting()
    }

    @Synchronized
    fun release() {
        waiting.clear()
        executor.shutdown()
    }

    private fun submitWaiting() {
        while (submitted.size < maxWorkers && waiting.isNotEmpty() && !executor.isShutdown) {
            val worker = waiting.values.first()
            waiting.remove(worker.id)
            submitted += worker.id
            executor.execute { worker.decode() }
        }
    }
}
