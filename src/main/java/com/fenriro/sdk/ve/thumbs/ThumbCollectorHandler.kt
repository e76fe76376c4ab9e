package com.fenriro.sdk.ve.thumbs

import android.os.Message
import com.fenriro.sdk.core.threads.WeakHandler

/**
 * Queues requests to the thumb collector thread, which runs them in order.
 */
class ThumbCollectorHandler(thread: ThumbCollectorThread) : WeakHandler<ThumbCollectorThread>(thread) {

    private var resetAction: (() -> Unit)? = null

    fun setupResetAction(action: (() -> Unit)?) {
        resetAction = action
    }

    fun resetData() {
        resetAction?.invoke()
    }

    /**
     * @return false when the thread has these params already, so that nothing is sent
     */
    fun sendRequestParams(params: ThumbRequestParams): Boolean {
        if (thread?.shouldUpdateParams(params) != true) return false
        sendMessage(obtainMessage(MSG_REQUEST_PARAMS, params))
        return true
    }

    fun sendCollectFirstFrames() {
        sendMessage(obtainMessage(MSG_COLLECT_FIRST_FRAMES))
    }

    fun sendCollectAll() {
        sendMessage(obtainMessage(MSG_COLLECT_ALL))
    }

    fun sendCollectVideoRangeMs(rangesMs: List<LongRange>) {
        // A new range request replaces the collection in progress.
        thread?.stopCollection()
        removeMessages(MSG_COLLECT_RANGE)
        sendMessage(obtainMessage(MSG_COLLECT_RANGE, rangesMs))
    }

    /**
     * Stops the collection in progress; the thread and its params stay.
     */
    fun stopCollection() {
        thread?.stopCollection()
    }

    fun sendShutdown() {
        thread?.stopCollection()
        sendMessage(obtainMessage(MSG_SHUTDOWN))
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message) {
        val thread = thread ?: return
        when (msg.what) {
            MSG_REQUEST_PARAMS -> thread.setRequestParams(msg.obj as ThumbRequestParams)
            MSG_COLLECT_FIRST_FRAMES -> thread.collectFirstFrames()
            MSG_COLLECT_ALL -> thread.collectAll()
            MSG_COLLECT_RANGE -> thread.collectVideoRangeMs(msg.obj as List<LongRange>)
            MSG_SHUTDOWN -> thread.shutdown()
        }
    }

    companion object {
        private const val MSG_REQUEST_PARAMS = 1
        private const val MSG_COLLECT_FIRST_FRAMES = 2
        private const val MSG_COLLECT_ALL = 3
        private const val MSG_COLLECT_RANGE = 4
        private const val MSG_SHUTDOWN = 5
    }
}
