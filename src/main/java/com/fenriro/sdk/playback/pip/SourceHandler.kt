package com.fenriro.sdk.playback.pip

import android.os.Message
import com.fenriro.sdk.core.encoding.AudioDataSender
import com.fenriro.sdk.core.encoding.AudioEncodeSourceParams
import com.fenriro.sdk.core.pip.PictureInPictureDrawData
import com.fenriro.sdk.core.pip.PictureInPictureSource
import com.fenriro.sdk.core.pip.PictureInPictureSourceParams
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType
import com.fenriro.sdk.core.threads.WeakHandler

/**
 * Forwards PiP source calls to the weakly held AVPlayerPiPSource. Commands are queued and run in
 * order on this handler's thread, while queries call the source directly on the caller's thread.
 */
private class SourceHandler(thread: AVPlayerPiPSource) :
        WeakHandler<AVPlayerPiPSource>(thread), PictureInPictureSource {

    /**
     * Direct read; requireNotNull throws once the weakly held source has been collected.
     */
    override val type: PiPParamsSourceType get() = requireNotNull(thread).type

    override fun init() {
        sendMessage(obtainMessage(MSG_INIT))
    }

    override fun input(files: List<PictureInPictureSourceParams>) {
        sendMessage(obtainMessage(MSG_INPUT, files))
    }

    override fun prepareToPlay() {
        sendMessage(obtainMessage(MSG_PREPARE))
    }

    override fun isReadyToPlay(): Boolean {
        return requireNotNull(thread).isReadyToPlay
    }

    override fun play(audioDataSender: AudioDataSender?, timeBaseNs: Long) {
        // A Message has only one obj, so the audio sender and time base travel as a Pair.
        sendMessage(obtainMessage(MSG_PLAY, audioDataSender to timeBaseNs))
    }

    override fun stop() {
        sendMessage(obtainMessage(MSG_STOP))
    }

    override fun update(timestamp: Long): PictureInPictureDrawData? {
        return requireNotNull(thread).update()
    }

    override fun onUpdateFinished() {
        requireNotNull(thread).onUpdateFinished()
    }

    override fun seekTo(positionMs: Long) {
        sendMessage(obtainMessage(MSG_SEEK, positionMs))
    }

    override fun release() {
        sendMessage(obtainMessage(MSG_RELEASE))
        // Blocks the caller until the worker finishes, which relies on MSG_RELEASE reaching
        // shutdown().
        thread?.join()
    }

    override fun handleMessage(msg: Message) {
        // Once the source is collected, queued messages are dropped silently.
        thread?.also {
            when (msg.what) {
                MSG_INIT -> it.init()
                MSG_INPUT -> it.input(msg.obj as List<PictureInPictureSourceParams>)
                MSG_PREPARE -> it.prepareToPlay()
                MSG_PLAY -> {
                    val (ads, timeBaseNs) =
                        @Suppress("UNCHECKED_CAST") (msg.obj as Pair<AudioDataSender?, Long>)
                    it.play(ads, timeBaseNs)
                }
                MSG_STOP -> it.stopPlayback()
                MSG_SEEK -> it.seekTo(msg.obj as Long)
                // Stops the worker thread's loop once the source has been released
                MSG_RELEASE -> it.release { it.shutdown() }
            }
        }
    }

    override val audioEncodeParams: AudioEncodeSourceParams.BufferAudio
        get() = requireNotNull(thread).audioEncodeParams

    companion object {
        private const val MSG_INIT = 0
        private const val MSG_INPUT = 1
        private const val MSG_PREPARE = 2
        private const val MSG_PLAY = 3
        private const val MSG_STOP = 4
        private const val MSG_SEEK = 5
        private const val MSG_RELEASE = 6
    }

}
