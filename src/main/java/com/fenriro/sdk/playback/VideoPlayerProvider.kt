package com.fenriro.sdk.playback

import android.util.Size
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Provides [VideoPlayer] instances
 */
class VideoPlayerProvider(
    private val playerFactory: VideoPlayerFactory
) {
    private val lock = ReentrantLock()
    private val acquiredCondition = lock.newCondition()
    private val available = mutableListOf<VideoPlayer>()

    @Volatile
    private var acquiredCount = 0

    /**
     * Returns one of available [VideoPlayer] instances. Creates a new one if none is available
     */
    fun getInstance(size: Size): VideoPlayer = lock.withLock {
        // Create new instance and add it to available list
        if (available.isEmpty()) {
            available.add(playerFactory.provideVideoPlayer())
        }

        // pops head of available
        val videoPlayer = available.removeFirst()
        // This counts players handed out and not yet returned.
        acquiredCount++

        // when player is not prepared, initialize it for work with videos with passed size,
        // otherwise just set new size
        if (videoPlayer.isPrepared.not()) {
            videoPlayer.prepare(size)
        } else {
            videoPlayer.setVideoSize(size)
        }

        return videoPlayer
    }

    /**
     * Returns previously acquired via [getInstance] [VideoPlayer] to pool
     */
    fun releaseInstance(videoPlayer: VideoPlayer) = lock.withLock {
        // reset all video player parameters
        videoPlayer.setVideoRanges(emptyList())
        videoPlayer.setEffects(emptyList())
        videoPlayer.seekTo(0)
        videoPlayer.setCallback(null)
        videoPlayer.setMaskEffectsListener(null)

        // Players are added at the tail and taken from the head, so the earliest-returned player
        // is reused first.
        available.add(videoPlayer)

        acquiredCount--
        acquiredCondition.signalAll()
    }

    /**
     * Release all available [VideoPlayer] instances.
     *
     * @param wait when true - waits until all instances acquired via [getInstance] are returned
     * and blocks current thread until then, false - releases available instances right away
     */
    fun clear(wait: Boolean) = lock.withLock {
        // This is a loop because await can wake spuriously. await gives up the lock while waiting,
        // so releaseInstance can run and signal. If a player is never returned, this blocks
        // forever.
        while (wait && acquiredCount != 0) {
            acquiredCondition.await()
        }
        available.forEach {
            it.release(wait)
        }
        // Only pooled players are released. When wait is false, players still held by callers are
        // left untouched.
        available.clear()
    }
}
