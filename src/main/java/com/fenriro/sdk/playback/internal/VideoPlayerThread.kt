/*
 * Runs a dedicated GL work thread that takes decoded video frames from a PlayerWrapper, draws them
 * with timed visual effects through a GLEffectsDrawer, and presents the result on a window
 * surface. `preRunInit` must run first: it creates the EGL context, makes a small offscreen
 * surface current, builds the mask renderer and effects drawer, and only then hooks up the player.
 * Each frame callback and each state change to FINISHED goes through `processUpdatedPosition`,
 * which reads the player's time bundle, reports the position and draws the latest frame.
 * SurfaceHolder events are forwarded through the handler to the `handle*` methods, so all GL and
 * player work shares this thread's EGL context. Shutdown waits for the player wrapper to finish
 * releasing before the loop quits and `postRunClear` frees the GL objects.
 */
package com.fenriro.sdk.playback.internal

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.core.gl.EglCore
import com.fenriro.sdk.core.gl.GlViewport
import com.fenriro.sdk.core.gl.OffscreenSurface
import com.fenriro.sdk.core.gl.RenderBuffer
import com.fenriro.sdk.core.gl.WindowSurface
import com.fenriro.sdk.core.media.ReleasableObject
import com.fenriro.sdk.core.params.ConsistencyMode
import com.fenriro.sdk.core.threads.BaseWorkThread
import com.fenriro.sdk.effects.ve.VideoEffectProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.PlayerScaleType
import com.fenriro.sdk.playback.PlayerState
import com.fenriro.sdk.playback.VideoPlayer.Callback
import com.fenriro.sdk.playback.VideoPlayer.MaskEffectsListener
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame.Rgb
import com.fenriro.sdk.playback.internal.PlayerVideoFrameListener.Frame.Yuv
import com.fenriro.sdk.playback.internal.PlayerWrapper.Listener
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.SpeedTimedEffect
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import com.fenriro.sdk.ve.effects.watermark.BitmapWatermarkBuilder
import com.fenriro.sdk.ve.effects.watermark.ExpiredTokenWatermarkProvider
import com.fenriro.sdk.ve.effects.watermark.WatermarkAlignment
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.VideoEditorLicenceUtils
import com.fenriro.sdk.ve.ext.withWatermark
import com.fenriro.sdk.ve.render.GLEffectsDrawer
import com.fenriro.sdk.ve.render.IMaskRenderer
import com.fenriro.sdk.ve.render.IMaskRendererFactory
import com.fenriro.sdk.ve.render.OnEffectLoadingListener
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import kotlin.math.min

/**
 * `drawSize` is a var because `handleSetRenderSize` replaces it, and each later viewport, drawer
 * or screenshot uses the new value.
 */
internal class VideoPlayerThread(
    private val maskFactory: IMaskRendererFactory,
    private val durationHelper: DurationHelper,
    private val context: Context,
    private val playerWrapper: PlayerWrapper,
    private var drawSize: Size
) : BaseWorkThread<VideoPlayerHandler>(TAG), ReleasableObject {

    companion object {
        private const val TAG = "VideoPlayerThread"
        /**
         * Width/height threshold of 0.5625 used by `updateViewport`: a 1080x1920 video (0.5625) is
         * height-aligned, while 1920x1080 (about 1.78) is zoomed inside.
         */
        private const val MAX_FIT_HEIGHT_ASPECT: Double = 9.0 / 16

        init {
            // Loaded when the class is first initialized, before any instance is built.
            System.loadLibrary("native-ve-sdk")
        }
    }

    /**
     * Mutated in place by `updateViewport` and handed to every on-screen draw, so callers holding
     * this object see each update.
     */
    private val screenViewport = GlViewport(drawSize)
    private var scaleType: PlayerScaleType = PlayerScaleType.FIT_SCREEN_HEIGHT
    /**
     * Stays 0 until the first `handleSurfaceChanged`, so earlier viewport calculations use a
     * zero-sized surface.
     */
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0
    private val speedEffects = mutableListOf<SpeedTimedEffect>()
    /**
     * Kept so that `handleSetRenderSize` can rebuild the drawer with the current visual effects.
     */
    private val visualEffects = mutableListOf<VisualTimedEffect>()
    /**
     * Computed once at construction; `setEffects` drops fx and speed effects whose drawable class
     * is not among these providers.
     */
    private val supportedFxEffects: List<VideoEffectProvider<EffectDrawable>> =
        VideoEffectsHelper.takeAvailableFxEffects(context)
    private val supportedSpeedEffects: List<VideoEffectProvider<EffectDrawable>> =
        VideoEffectsHelper.takeAvailableSpeedEffects(context)
    private var videoPlayerCallback: Callback? = null
    private var maskEffectsListener: MaskEffectsListener? = null
    /**
     * Holds the most recent frame so that resizes, effect changes and screenshots can redraw
     * without a new decode; it is null until the first frame arrives, and those draws do nothing
     * until then.
     */
    private var latestFrame: Frame? = null
    private var eglCore: EglCore? = null
    private var windowSurface: WindowSurface? = null
    /**
     * A 32x32 surface that keeps the EGL context current whenever no window surface exists.
     */
    private var offscreenSurface: OffscreenSurface? = null
    private var maskRenderer: IMaskRenderer? = null
    private var glEffectsDrawer: GLEffectsDrawer? = null

    private val playerWrapperListener = object : Listener {
        override fun onError(e: PlaybackError) {
            videoPlayerCallback?.onVideoPlaybackError(e)
        }

        override fun onStateChanged(state: PlayerState) {
            videoPlayerCallback?.onPlayStateChanged(state)
            // On FINISHED the last frame is drawn again and the final position is reported.
            if (state == PlayerState.FINISHED) {
                processUpdatedPosition(
                    flipVertical = false,
                    isSurfaceSwapResult = true,
                    viewport = screenViewport,
                    notifyPosition = true
                )
            }
        }
    }

    private val playerFrameListener = object : PlayerVideoFrameListener {
        override fun onBeginVideoFrameReceive() {
        }

        // A null frame is stored as well, which makes later `processUpdatedPosition` calls return
        // without drawing.
        override fun onVideoFrameReceived(frame: Frame?) {
            latestFrame = frame
            processUpdatedPosition(
                renderTarget = 0,
                flipVertical = false,
                isSurfaceSwapResult = true,
                viewport = screenViewport,
                notifyPosition = true
            )
        }
    }

    /**
     * Reports drawer failures through the same path as player errors, so the callback receives
     * them as `PlaybackError.Effects` with the effect id.
     */
    private val glEffectErrorListener = GLEffectsDrawer.ErrorListener { effectId ->
        playerWrapperListener.onError(
            PlaybackError.Effects(
                effectId,
                "Error while create effect renderer"
            )
        )
    }

    private val effectLoadingListener = object : OnEffectLoadingListener {
        override fun onEffectLoadingStart(path: String) {
            maskEffectsListener?.onEffectInitialActivationStart(path)
        }

        override fun onEffectLoaded(path: String) {
            maskEffectsListener?.onEffectInitialActivationDone(path)
        }
    }

    /**
     * These run on the SurfaceHolder's thread and only post messages, so the GL work happens on
     * this thread.
     */
    private val surfaceHolderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            mHandler.sendSurfaceCreated(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            mHandler.sendSurfaceChanged(width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Blocks the caller until `handleSurfaceDestroyed` has released the EGL window
            // surface, because the surface must not be used after this callback returns. It only
            // waits when the message was sent; otherwise it would block forever.
            val barrier = CountDownLatch(1)
            if (mHandler.sendSurfaceDestroyed(barrier)) {
                barrier.await()
            }
        }
    }

    /**
     * Runs on the work thread before the loop starts, so the order matters: the EGL context
     * (version 2) and the current offscreen surface must exist before any GLES call or renderer
     * creation.
     */
    override fun preRunInit() {
        Log.d(TAG, "preRunInit, optimal video size = $drawSize")
        eglCore = EglCore(null, 2).also {
            offscreenSurface = OffscreenSurface(it, 32, 32).apply { makeCurrent() }
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        BnBGLUtils.setupBlend()
        BnBGLUtils.checkGlErrorNoException("prepareGl")
        // The renderer is created at the initial `drawSize`; later size changes go through
        // `setDrawResolution` in `handleSetRenderSize`.
        maskRenderer = maskFactory.createMaskRenderer(
            drawSize.width,
            drawSize.height,
            ConsistencyMode.SYNCHRONOUS
        )
        // The first drawer starts with no effects; `setEffects` supplies them later.
        glEffectsDrawer = GLEffectsDrawer.getEffectsDrawer(
            requireNotNull(maskRenderer),
            durationHelper,
            null,
            drawSize.width,
            drawSize.height,
            true
        )
        glEffectsDrawer?.apply {
            setErrorListener(glEffectErrorListener)
            setEffectLoadingListener(effectLoadingListener)
        }

        // `init` gets the frame listener before the state listener and draw size are set.
        playerWrapper.init(playerFrameListener)
        playerWrapper.apply {
            setListener(playerWrapperListener)
            setDrawSize(drawSize)
        }
    }

    override fun constructHandler(): VideoPlayerHandler {
        return VideoPlayerHandler(this)
    }

    /**
     * Releases the surfaces and renderers while the context is still current, then detaches and
     * releases EGL last, and frees the handler at the very end.
     */
    override fun postRunClear() {
        Log.d(TAG, "postRunClear")
        BnBGLUtils.checkGlErrorNoException("releaseGl start")
        windowSurface?.release()
        windowSurface = null
        offscreenSurface?.release()
        offscreenSurface = null
        maskRenderer?.release()
        maskRenderer = null
        glEffectsDrawer?.release()
        glEffectsDrawer = null
        eglCore?.run {
            makeNothingCurrent()
            release()
        }
        eglCore = null

        releaseHandler()
    }

    override fun release() {
        Log.d(TAG, "Release")
        // The listeners are cleared first, so no callbacks reach the caller while the player is
        // releasing.
        maskEffectsListener = null
        videoPlayerCallback = null
        // Shutdown is requested only after the player wrapper finishes releasing, so the render
        // thread still exists for its callback. It quits the loop (sendShutdown would release again).
        playerWrapper.release { mHandler.post { shutdown() } }
    }

    fun setSurfaceHolder(holder: SurfaceHolder) {
        holder.addCallback(surfaceHolderCallback)
    }

    fun clearSurfaceHolder(holder: SurfaceHolder) {
        holder.removeCallback(surfaceHolderCallback)
    }

    fun isPlaying(): Boolean {
        return playerWrapper.isPlaying
    }

    /**
     * Both guards apply to every target, so nothing is drawn, including into a screenshot
     * framebuffer, until a window surface and a frame both exist.
     */
    private fun processUpdatedPosition(
        renderTarget: Int = 0, flipVertical: Boolean,
        isSurfaceSwapResult: Boolean, viewport: GlViewport, notifyPosition: Boolean = false
    ) {
        val window = windowSurface ?: return
        val frame = latestFrame ?: return

        processPlayerPosition(notifyPosition)?.let { timeBundle ->
            val currentTime =
                CoreTimeUtils.milli2sec(durationHelper.getPositionMsFromTimeBundle(timeBundle).toLong()).toFloat()

            // RGB frames are drawn from a single texture, and YUV frames from their plane textures
            // plus the raw data.
            when (frame) {
                is Rgb -> glEffectsDrawer?.drawExternalTexture(
                    currentTime,
                    frame.tex,
                    timeBundle,
                    viewport,
                    frame.params,
                    renderTarget,
                    flipVertical
                )
                is Yuv -> glEffectsDrawer?.drawOnBuffers(
                    currentTime,
                    frame.params,
                    frame.textures,
                    frame.data,
                    timeBundle,
                    viewport,
                    renderTarget,
                    flipVertical
                )
            }

            // Do the swap only for Surface target
            if (!isSurfaceSwapResult) {
                return
            }

            // Stamps the buffer with the current monotonic time just before it is queued by the
            // swap.
            val nsecs = System.nanoTime()
            window.setPresentationTime(nsecs)
            window.swapBuffers()
        }
    }

    /**
     * Returns the player's current bundle after converting its window and time into a total
     * position over all ranges and sending both positions back to the player. It returns null when
     * the player has no bundle, which makes the caller skip drawing.
     */
    private fun processPlayerPosition(notifyPosition: Boolean): TimeBundle? {
        playerWrapper.currentTimeBundle?.let { playerTimeBundle ->
            val currentVideoPosition = durationHelper.getTotalPositionFromWindowPosition(
                playerTimeBundle.window,
                playerTimeBundle.time
            )
            playerWrapper.updatePlayerPosition(
                durationHelper.getPositionMsFromTimeBundle(playerTimeBundle),
                currentVideoPosition
            )
            if (notifyPosition) {
                videoPlayerCallback?.onVideoPositionChanged(currentVideoPosition)
            }
            return playerTimeBundle
        }
        return null
    }

    /**
     * Any previous window surface is released first. An invalid surface leaves `windowSurface`
     * null, and the offscreen surface becomes current instead.
     */
    fun handleSurfaceCreated(surface: Surface) {
        Log.d(TAG, "Custom handleSurfaceCreated")
        windowSurface?.release()
        windowSurface =
            if (surface.isValid) WindowSurface(eglCore, surface, false) else null

        windowSurface?.makeCurrent() ?: offscreenSurface?.makeCurrent()
    }

    /**
     * The new size feeds `updateViewport`; the current frame is then drawn and swapped twice in a
     * row with position notification.
     */
    fun handleSurfaceChanged(width: Int, height: Int) {
        Log.d(TAG, "Custom handleSurfaceChanged. New width:$width height:$height")
        surfaceWidth = width
        surfaceHeight = height
        updateViewport()
        repeat(2) {
            processUpdatedPosition(renderTarget = 0, flipVertical = false, isSurfaceSwapResult = true, viewport = screenViewport, notifyPosition = true)
        }
    }

    /**
     * Tells the drawer first, then releases the window and makes the offscreen surface current so
     * the context stays usable; the countdown comes last to release the waiting SurfaceHolder
     * thread.
     */
    fun handleSurfaceDestroyed(barrier: CountDownLatch) {
        Log.d(TAG, "Custom handleSurfaceDestroyed. Release surface = $windowSurface")
        glEffectsDrawer?.onSurfaceDestroyed()
        windowSurface?.release()
        windowSurface = null
        offscreenSurface?.makeCurrent()
        barrier.countDown()
    }

    fun handleSetRenderSize(size: Size) {
        // Does nothing for an equal size, which avoids rebuilding the drawer.
        if (drawSize == size) {
            return
        }
        drawSize = size

        // The drawer is created for a fixed size, so a new one is built and given the stored
        // `visualEffects` so that active effects survive the resize.
        glEffectsDrawer?.release()

        requireNotNull(maskRenderer).let {
            // The mask renderer uses the shorter side, e.g. 720 for a 720x1280 size.
            it.setDrawResolution(min(drawSize.width, drawSize.height))
            glEffectsDrawer = GLEffectsDrawer.getEffectsDrawer(
                it,
                durationHelper,
                visualEffects,
                drawSize.width,
                drawSize.height,
                true
            ).apply {
                setErrorListener(glEffectErrorListener)
                setEffectLoadingListener(effectLoadingListener)
            }
        }

        playerWrapper.setDrawSize(drawSize)
        updateViewport()
        processUpdatedPosition(renderTarget = 0, flipVertical = false, isSurfaceSwapResult = true, viewport = screenViewport)
    }

    fun setupCallback(callback: Callback?) {
        videoPlayerCallback = callback
    }

    /**
     * A seek position of -1 means no target, so the player gets a null bundle; otherwise the total
     * position is mapped to a range bundle. The durations the player computes for the ranges are
     * passed on to the callback.
     */
    fun handleVideoRanges(ranges: List<VideoRecordRange>, seekTotalPositionMs: Int) {
        durationHelper.setVideoRanges(ranges)
        val currentBundle =
            if (seekTotalPositionMs == -1) null else durationHelper.getTimeBundleFromTotalPosition(
                seekTotalPositionMs
            )
        val durations = playerWrapper.putVideoRanges(ranges, currentBundle)
        videoPlayerCallback?.onRangeDurationsMsUpdated(durations)
    }

    fun handleSeekTo(position: Int) {
        durationHelper.getTimeBundleFromTotalPosition(position).let {
            playerWrapper.seekTo(it)
        }
    }

    fun handlePlay(repeat: Boolean) {
        // With no ranges of positive length there is nothing to play, so the call is ignored.
        if (durationHelper.getTotalDuration() == 0) {
            return
        }

        // An ended player is rewound so play restarts from the beginning.
        if (playerWrapper.isEnded) playerWrapper.rewind()
        playerWrapper.play(repeat)
    }

    fun handlePause() {
        playerWrapper.pause()
    }

    fun handleScaleType(scaleType: PlayerScaleType) {
        this.scaleType = scaleType
        updateViewport()
    }

    fun handleVideoVolume(volumeVideo: Float) {
        playerWrapper.setVideoVolume(volumeVideo)
    }

    fun handleSetMusicEffects(musicEffects: List<MusicEffect>) {
        playerWrapper.setMusicEffects(musicEffects)
    }

    fun handleEnableSpeedEffects(enable: Boolean) {
        playerWrapper.setSpeedEnabled(enable)
    }

    fun handleEnableObjectEffects(enable: Boolean) {
        glEffectsDrawer?.setEnableDrawObjects(enable)
    }

    fun handleSetLutIntensity(intensity: Float) {
        glEffectsDrawer?.setLutIntensity(intensity)
    }

    /**
     * Builds a fresh stack from the list, so earlier effects are replaced, not merged.
     */
    fun handleSetEffects(newEffects: List<TypedTimedEffect<*>>) {
        val effectStack = Effects()
        newEffects.forEach {
            effectStack.applyEffect(it)
        }
        setEffects(effectStack)
    }

    /**
     * An empty stack clears speed effects too, and the watermark can still be added by
     * `setEffects`.
     */
    fun clearVisualEffects() {
        setEffects(Effects())
    }

    /**
     * Renders the latest frame off screen at `drawSize`, flipped vertically because `glReadPixels`
     * returns rows bottom-first. The pixels are read as RGBA, 4 bytes each; 720x1280 needs
     * 3,686,400 bytes. An ARGB_8888 bitmap stores pixels in that same RGBA byte order, so the
     * buffer copies directly.
     */
    fun handleTakeScreenshot() {
        val screenshotWidth = drawSize.width
        val screenshotHeight = drawSize.height
        val renderBuffer =
            RenderBuffer.prepareFrameBuffer(drawSize.width, drawSize.height, false)
        val offscreenViewport =
            GlViewport(0, 0, screenshotWidth, screenshotHeight)
        processUpdatedPosition(
            renderTarget = renderBuffer.frameBufferId,
            flipVertical = true,
            isSurfaceSwapResult = false,
            viewport = offscreenViewport
        )
        val pixelBuffer =
            ByteBuffer.allocateDirect(screenshotWidth * screenshotHeight * 4)
                .order(ByteOrder.LITTLE_ENDIAN)

        GLES20.glReadPixels(
            0,
            0,
            screenshotWidth,
            screenshotHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            pixelBuffer
        )
        renderBuffer.release()
        // Sets the position back to 0 so the copy starts at the first pixel.
        pixelBuffer.rewind()
        val bitmap =
            Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixelBuffer)
        videoPlayerCallback?.onScreenshotTaken(bitmap)
    }

    fun handleSetMaskEffectsListener(listener: MaskEffectsListener?) {
        maskEffectsListener = listener
    }

    /**
     * Sorts an effect by drawable type; any type outside 0 to 10 is silently left out of both
     * stacks.
     */
    private fun Effects.applyEffect(effect: TypedTimedEffect<*>) {
        // Drawable type 3 is a speed effect, the other known types are visual
        when (effect.drawable.type) {
            0, 1, 2, 4, 5, 6, 7, 8, 9, 10 ->
                this.visualStack.push(effect as VisualTimedEffect)
            3 ->
                this.speedStack.push(effect as SpeedTimedEffect)
        }
    }

    private fun setEffects(effects: Effects) {
        // Keep only fx (type 1) and speed (type 3) effects that are available
        var finalEffects = effects.filter {
            when (it.drawable.type) {
                1 -> supportedFxEffects.any { fx ->
                    it.drawable.javaClass == fx.clazz
                }
                3 -> supportedSpeedEffects.any { sp ->
                    it.drawable.javaClass == sp.clazz
                }
                else -> true
            }
        }

        // Without playback API support in the licence, a centered watermark is added to the
        // effects.
        if (!VideoEditorLicenceUtils.supportsPlaybackApi) {
            finalEffects = finalEffects.withWatermark(
                BitmapWatermarkBuilder(ExpiredTokenWatermarkProvider(context)),
                WatermarkAlignment.Center
            )
        }

        // Copies of both stacks are kept, so later resizes and speed updates use the filtered set.
        speedEffects.apply {
            clear()
            addAll(finalEffects.speedStack)
        }

        visualEffects.apply {
            clear()
            addAll(finalEffects.visualStack)
        }

        glEffectsDrawer?.setEffects(finalEffects.visualStack)
        playerWrapper.setSpeed(speedEffects)
        // Redraws the held frame so the change shows even while paused.
        processUpdatedPosition(renderTarget = 0, flipVertical = false, isSurfaceSwapResult = true, viewport = screenViewport)
    }

    private fun updateViewport() {
        // Width over height of the render size, e.g. 720x1280 gives 0.5625.
        val videoAspectRatio = drawSize.width.toDouble() / drawSize.height

        // CENTER_INSIDE, or any video wider than 9:16, fits the whole frame inside the surface;
        // otherwise the frame is aligned to the surface height.
        if (scaleType == PlayerScaleType.CENTER_INSIDE || videoAspectRatio > MAX_FIT_HEIGHT_ASPECT) {
            GlViewport.setViewportZoomInside(
                screenViewport,
                surfaceWidth,
                surfaceHeight,
                drawSize.width,
                drawSize.height
            )
        } else {
            GlViewport.setViewportHeightAlign(
                screenViewport,
                surfaceWidth,
                surfaceHeight,
                drawSize.width,
                drawSize.height
            )
        }
        // Reports the same mutable viewport object after each recalculation.
        videoPlayerCallback?.onViewportChanged(screenViewport)
    }
}
