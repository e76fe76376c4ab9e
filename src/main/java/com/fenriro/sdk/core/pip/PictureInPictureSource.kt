package com.fenriro.sdk.core.pip

import com.fenriro.sdk.core.encoding.AudioDataSender
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams
import com.fenriro.sdk.core.media.ReleasableObject
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType

/**
 * A source of frames (and maybe audio) for a picture-in-picture recording. The renderer calls
 * init, update and onUpdateFinished on its GL thread; update may give null before the first
 * frame.
 */
interface PictureInPictureSource : ReleasableObject {
    val type: PiPParamsSourceType

    /** How the source's audio is encoded, null for a source without audio. */
    val audioEncodeParams: AudioEncodeSourceParams?

    fun init()

    fun input(files: List<PictureInPictureSourceParams>)

    fun prepareToPlay()

    fun isReadyToPlay(): Boolean

    fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long)

    fun stop()

    fun seekTo(positionMs: Long)

    fun update(timestampNs: Long): PictureInPictureDrawData?

    fun onUpdateFinished()
}
