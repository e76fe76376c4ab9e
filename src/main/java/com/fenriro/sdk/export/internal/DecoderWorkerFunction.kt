package com.fenriro.sdk.export.internal

import com.fenriro.sdk.playback.internal.avplayer.video.AVPlayerSurfaceLock
import com.fenriro.sdk.ve.media.DecoderOutputSurface

/**
 * Makes the surface lock of an export's decoder worker.
 */
internal class DecoderWorkerFunction : () -> DecoderOutputSurface.SurfaceOutputLock {
    override fun invoke(): DecoderOutputSurface.SurfaceOutputLock = AVPlayerSurfaceLock()
}
