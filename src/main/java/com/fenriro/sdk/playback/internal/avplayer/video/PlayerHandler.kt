package com.fenriro.sdk.playback.internal.avplayer.video

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.fenriro.sdk.ve.processing.VideoDecoderWorker
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

/**
 * Handler that delivers [PlayerMessage]s to [AVPlayerVideo] and keeps track of
 * pending and not processed messages per [VideoDecoderWorker].
 *
 * @param player weak reference to the player that handles the messages
 */
internal class PlayerHandler(
    private val player: WeakReference<AVPlayerVideo>
) : Handler(
    requireNotNull(Looper.myLooper())
) {

    /**
     * Mutex to manage states of workers map
     */
    private val pendingMessagesMutex = Semaphore(1)

    /**
     * Map of not consumed [PlayerMessage] in [dispatchMessage]
     */
    private val pendingMessages = mutableMapOf<VideoDecoderWorker, MutableList<PlayerMessage>>()
    /**
     * Holds messages that were delivered but rejected by shouldProcessMessage, until they are
     * flushed or cleared.
     */
    private val notProcessedMessages = mutableMapOf<VideoDecoderWorker, MutableList<PlayerMessage>>()

    /**
     * Stores [PlayerMessage] as pending for its worker and sends it with [Handler.sendMessageAtTime]
     *
     * @param msg message to send
     * @param atTimeMillis at what time, in uptimeMillis timebase, to deliver the message. -1 for immediately.
     */
    fun sendPlayerMessage(msg: PlayerMessage, atTimeMillis: Long = -1L) {
        // The message is recorded as pending before it is sent, so dispatchMessage always finds it
        // to remove.
        val message = obtainMessage(0, msg)
        pendingMessagesMutex.acquire()
        try {
            pendingMessages.getOrPut(msg.worker) { mutableListOf() }.apply {
                add(msg)
            }
            // A time of -1 is already past in the uptime base, so the message is delivered as soon as
            // the looper reaches it.
            sendMessageAtTime(message, atTimeMillis)
        } finally {
            pendingMessagesMutex.release()
        }
    }

    /**
     * Returns whether [worker] has pending messages in [pendingMessages]
     */
    fun hasPendingMessages(worker: VideoDecoderWorker): Boolean {
        pendingMessagesMutex.acquire()
        try {
            return pendingMessages[worker]?.isNotEmpty() ?: false
        } finally {
            pendingMessagesMutex.release()
        }
    }

    /**
     * Removes all pending messages of [worker] from this handler and returns them
     */
    fun clearPendingMessages(worker: VideoDecoderWorker): Iterable<PlayerMessage> {
        pendingMessagesMutex.acquire()
        val messages: List<PlayerMessage>
        try {
            messages = pendingMessages[worker] ?: emptyList()
            // Removes queued messages whose obj is this PlayerMessage, so they are never
            // dispatched.
            messages.forEach { removeCallbacksAndMessages(it) }
            pendingMessages.remove(worker)
        } finally {
            pendingMessagesMutex.release()
        }
        return messages
    }

    /**
     * Removes and returns not processed messages of [worker]
     */
    fun clearNotProcessedMessages(worker: VideoDecoderWorker): Iterable<PlayerMessage> {
        val messages = notProcessedMessages[worker] ?: emptyList()
        notProcessedMessages.remove(worker)
        return messages
    }

    /**
     * Process messages that were not consumed by [AVPlayerVideo.shouldProcessMessage]
     */
    fun flushNotProcessedMessages(worker: VideoDecoderWorker) {
        // If the player has been collected, the messages are kept.
        val player = player.get() ?: return
        val messages = notProcessedMessages[worker] ?: return
        // A copy is taken before clearing, because process may add a rejected message back to this
        // same list.
        val readyMessages = messages.toList()
        notProcessedMessages[worker]?.clear()
        readyMessages.forEach {
            process(player, it)
        }
    }

    override fun dispatchMessage(msg: Message) {
        val message = msg.obj as? PlayerMessage ?: return
        val player = player.get() ?: return
        pendingMessagesMutex.acquire()
        try {
            // Removed before processing, so hasPendingMessages counts only messages not yet
            // delivered.
            pendingMessages[message.worker]?.remove(message)
        } finally {
            pendingMessagesMutex.release()
        }

        process(player, message)
    }

    fun process(player: AVPlayerVideo, msg: PlayerMessage) {
        if (player.shouldProcessMessage(msg)) {
            player.handlePlayerMessage(msg)
        } else {
            notProcessedMessages.getOrPut(msg.worker) { mutableListOf() }.apply {
                add(msg)
            }
        }
    }

}
