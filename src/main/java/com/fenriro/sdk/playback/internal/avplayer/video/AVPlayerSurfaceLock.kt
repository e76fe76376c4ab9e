package com.fenriro.sdk.playback.internal.avplayer.video

import com.fenriro.sdk.ve.media.DecoderOutputSurface
import java.util.concurrent.Semaphore

/**
 * Lets the decoder render one frame to its surface at a time: the next frame waits until the
 * drawer has taken the last one ([unlock]), and the decoder waits until the surface has it.
 */
internal class AVPlayerSurfaceLock : DecoderOutputSurface.SurfaceOutputLock {

    private val free = Semaphore(1)
    private val received = Semaphore(0)

    override fun lock() = free.acquire()

    override fun awaitFrameReceive() = received.acquire()

    override fun onFrameReceived() = received.release()

    override fun unlock() {
        if (free.availablePermits() == 0) free.release()
    }
}
