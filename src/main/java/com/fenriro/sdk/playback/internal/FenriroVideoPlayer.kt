/*
 * Implements VideoPlayer by running playback on a dedicated VideoPlayerThread and forwarding each
 * call through the handler that thread returns. Until prepare succeeds, and after release, the
 * thread and handler are null, so the safe calls silently skip every forwarded command. Setting
 * video ranges and play are also gated by the license state, while the other commands are
 * forwarded unconditionally. release posts a shutdown, can join the thread, then drops both
 * references so a later prepare starts a fresh thread.
 */
package com.fenriro.sdk.playback.internal

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.VideoEditorLicenceUtils
import com.fenriro.sdk.ve.render.IMaskRendererFactory

/**
 * To use [FenriroVideoPlayer] in your application, you need a valid token.
 * The token determines which Video Editor APIs do you have access to.
 */
class FenriroVideoPlayer internal constructor(
    private val maskRendererFactory: IMaskRendererFactory,
    private val durationHelper: DurationHelper,
    private val playerWrapperFactory: PlayerWrapperFactory,
    private val context: Context
) : VideoPlayer {

    /**
     * Set together by prepare and cleared together by release; playerThread is internal, so code
     * in the same module can reach the thread.
     */
    private var playerHandler: VideoPlayerHandler? = null
    internal var playerThread: VideoPlayerThread? = null

    companion object {
        const val TAG = "FenriroVideoPlayer"
    }

    /**
     * Construction goes ahead even when playback isn't licensed; only a warning is logged, and the
     * per-call checkLicense is what blocks play and range updates.
     */
    init {
        if (!VideoEditorLicenceUtils.supportsPlaybackApi) {
            Log.w("EditorLicense", "The token doesn't support the Playback API!")
        }
    }

    override fun prepare(size: Size): Boolean {
        // Any Throwable is logged and turned into false; if startAndGetHandler throws,
        // playerThread already points at the new thread while playerHandler keeps its previous
        // value.
        return try {
            playerThread = VideoPlayerThread(
                maskRendererFactory,
                durationHelper,
                context,
                playerWrapperFactory.providePlayerWrapper(),
                size
            )
            playerHandler = playerThread!!.startAndGetHandler()
            true
        } catch (ex: Throwable) {
            Log.w(TAG, "Error during VideoPlayer initialization", ex)
            false
        }
    }

    /**
     * All three must hold, so a thread that has exited without release reports false.
     */
    override val isPrepared: Boolean
        get() = playerThread != null && playerThread!!.isAlive && playerHandler != null

    override fun setVideoSize(size: Size) {
        playerHandler?.sendRenderSize(size)
    }

    override fun setCallback(callback: VideoPlayer.Callback?) {
        playerHandler?.setupCallback(callback)
    }

    /**
     * Surface attach and detach go to the thread object directly rather than through the handler.
     */
    override fun setSurfaceHolder(surfaceHolder: SurfaceHolder) {
        playerThread?.setSurfaceHolder(surfaceHolder)
    }

    override fun clearSurfaceHolder(surfaceHolder: SurfaceHolder) {
        playerThread?.clearSurfaceHolder(surfaceHolder)
    }

    override fun setVideoRanges(videoRanges: List<VideoRecordRange>, seekTotalPositionMs: Int) {
        // playerHandler is read when the license callback runs, not when this method is called.
        checkLicense {
            playerHandler?.sendVideoRanges(videoRanges, seekTotalPositionMs)
        }
    }

    override fun play(isRepeat: Boolean) {
        checkLicense {
            playerHandler?.sendPlay(isRepeat)
        }
    }

    override fun pause() {
        playerHandler?.sendPause()
    }

    /**
     * Reports false before prepare or after release, when there is no thread.
     */
    override val isPlaying: Boolean
        get() = playerThread?.isPlaying() ?: false

    override fun setVolume(
        volume: Float
    ) {
        playerHandler?.sendSetVideoVolume(volume)
    }

    override fun seekTo(positionMs: Int) {
        playerHandler?.sendSeekTo(positionMs)
    }

    override fun setScaleType(scaleType: PlayerScaleType) {
        playerHandler?.sendScaleType(scaleType)
    }

    override fun setMusicEffects(effects: List<MusicEffect>) {
        playerHandler?.setMusicEffects(effects)
    }

    override fun setEffects(effects: List<TypedTimedEffect<*>>) {
        // An empty list is posted as a clear command rather than as an empty effect set.
        if (effects.isEmpty()) {
            playerHandler?.sendClearEffects()
        } else {
            playerHandler?.sendSetEffects(effects)
        }
    }

    override fun enableSpeedEffects(enable: Boolean) {
        playerHandler?.sendEnableSpeedEffects(enable)
    }

    override fun enableObjectEffects(enable: Boolean) {
        playerHandler?.sendEnableObjectEffects(enable)
    }

    @Throws(InterruptedException::class)
    override fun release(wait: Boolean) {
        // Shutdown is only posted; with wait false the method returns while the thread may still
        // run.
        playerHandler?.sendShutdown()
        if (wait) {
            // If join throws InterruptedException, the two references below are left set.
            playerThread?.join()
        }
        playerHandler = null
        playerThread = null
    }

    override fun takeScreenshot() {
        playerHandler?.sendTakeScreenshot()
    }

    override fun setMaskEffectsListener(listener: VideoPlayer.MaskEffectsListener?) {
        playerHandler?.sendSetMaskEffectsListener(listener)
    }

    /**
     * @param intensity 0 to 1 scale, where 0 is no effect and 1 is fully applying
     */
    override fun setLutIntensity(intensity: Float) {
        // Out-of-range values are clamped before posting, e.g. 1.4 becomes 1.0 and -0.2 becomes
        // 0.0.
        val value = intensity.coerceIn(0f, 1f)
        playerHandler?.sendSetLutIntensity(intensity = value)
    }

    // Runs the callback only while the license is active
    private fun checkLicense(callback: () -> Unit) = FenriroLicenseManager.getLicenseState { isLicenseActive ->
        if (isLicenseActive) {
            callback()
        } else {
            Log.w(TAG, "Your license has been revoked or expired. Please contact Vendorco https://vendorco.example/faq/kb-tickets/new")
        }
    }

}
