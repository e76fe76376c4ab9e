/*
 * Implements EditorEffectPlayer by delegating to a native Fenriro EffectPlayer, converting adapter
 * parameters through FenriroClassFactory on the way in. The effect manager is reached through a
 * property that throws if the player has none, and construction mutes effect audio through it
 * straight away. At most one activation listener is tracked at a time. It is detached before every
 * async load and on every unload, then replaced only if a new listener is supplied. Input goes
 * through one FenriroInputManager wrapper per instance, and the touch listener built on it is
 * created on first request.
 */
package com.fenriro.sdk.effectplayer.adapter

import android.net.Uri
import android.view.View

import com.fenriro.sdk.Recycler
import com.fenriro.sdk.core.EditorEffectPlayer
import com.fenriro.sdk.core.EffectConfigParser
import com.fenriro.sdk.core.OnEffectActivatedListener
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.params.ConsistencyMode
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.core.params.PixelFormatType
import com.fenriro.sdk.core.params.ProcessImageParams
import com.fenriro.sdk.core.params.TextOnMaskInfo
import com.fenriro.sdk.core.params.getEffectPlayerMessage
import com.fenriro.sdk.effect_player.EffectActivatedListener
import com.fenriro.sdk.effect_player.EffectManager
import com.fenriro.sdk.effect_player.EffectPlayer

import java.nio.ByteBuffer

@Suppress("ObjectLiteralToLambda")
class FenriroEffectPlayer(
    private val effectPlayer: EffectPlayer,
    private val effectConfigParser: EffectConfigParser
) : EditorEffectPlayer {

    /**
     * Holds the listener registered by the last async load so the next load or unload can detach
     * it.
     */
    private var effectActivatedListener: EffectActivatedListener? = null

    private val inputManager = FenriroInputManager(effectPlayer.inputManager)

    /**
     * NONE mode skips locking, so the first getOnTouchListener call should not race across
     * threads.
     */
    private val maskTouchListener by lazy(LazyThreadSafetyMode.NONE) {
        FenriroSdkTouchListener(inputManager)
    }

    /**
     * If the player has no effect manager, construction fails here with IllegalStateException.
     */
    init {
        effectPlayer.effectManager.setEffectVolume(VOLUME_OFF)
    }

    /**
     * Uses error(), so every call that goes through this property throws IllegalStateException
     * instead of handling null.
     */
    private val EffectPlayer.effectManager: EffectManager
        get() = effectManager() ?: error("Effect manager must not be null")

    private fun removeEffectActivatedListener() {
        effectActivatedListener?.let {
            effectPlayer.effectManager.removeEffectActivatedListener(it)
        }
    }
    override fun setEffectSize(
        width: Int,
        height: Int
    ) {
        effectPlayer.effectManager.setEffectSize(width, height)
    }

    override fun playbackPlay() {
        effectPlayer.playbackPlay()
    }

    override fun playbackPause() {
        effectPlayer.playbackPause()
    }

    override fun loadEffect(path: String) {
        effectPlayer.effectManager.load(path)
    }

    override fun loadEffectAsync(
        path: String,
        listener: OnEffectActivatedListener?
    ) {
        // Detaching first stops a listener from an earlier load from firing for this path. With a
        // null listener nothing new is registered and the load runs without notification.
        removeEffectActivatedListener()
        listener?.let {
            effectActivatedListener = EffectActivatedListener { activatedPath ->
                it.onEffectActivated(activatedPath)
            }
            effectPlayer.effectManager.addEffectActivatedListener(effectActivatedListener)
        }
        effectPlayer.effectManager.loadAsync(path)
    }

    /**
     * Unloading goes through load with an empty path, after the listener is detached so no
     * activation callback stays registered.
     */
    override fun unloadEffect() {
        removeEffectActivatedListener()
        effectPlayer.effectManager.load("")
    }

    override fun unloadEffectAsync() {
        removeEffectActivatedListener()
        effectPlayer.effectManager.loadAsync("")
    }

    /**
     * Hands the wrapped native player to Recycler.
     */
    override fun destroy() {
        Recycler.recycle(effectPlayer)
    }

    override fun surfaceCreated(width: Int, height: Int) {
        effectPlayer.surfaceCreated(width, height)
    }

    override fun surfaceChanged(width: Int, height: Int) {
        effectPlayer.surfaceChanged(width, height)
    }

    override fun surfaceDestroyed() {
        effectPlayer.surfaceDestroyed()
    }

    override fun draw(): Long {
        return effectPlayer.draw()
    }

    override fun captureBlit(width: Int, height: Int) {
        effectPlayer.captureBlit(width, height)
    }

    /**
     * Converts the frame and pixel format through the factory and returns the data buffer of the
     * native result.
     */
    override fun processImage(
        fullImageDataParams: FullImageDataParams,
        pixelFormatType: PixelFormatType,
        processImageParams: ProcessImageParams
    ): ByteBuffer {
        return effectPlayer.processImage(
            FenriroClassFactory.createFullImageData(fullImageDataParams),
            FenriroClassFactory.createPixelFormat(pixelFormatType),
            FenriroClassFactory.createProcessImageParams()
        ).data
    }

    /**
     * The frame number is forwarded unchanged alongside the converted frame.
     */
    override fun pushFrameWithNumber(fullImageDataParams: FullImageDataParams, frameNum: Long) {
        effectPlayer.pushFrameWithNumber(
            FenriroClassFactory.createFullImageData(fullImageDataParams),
            frameNum
        )
    }

    override fun getInputManager(): FenriroInputManager {
        return inputManager
    }

    /**
     * Skips the call silently when no effect is current. Otherwise it serializes the info to a
     * message and passes it to the effect's setTextOnMask script method.
     */
    override fun setTextOnMask(textOnMaskInfo: TextOnMaskInfo) {
        effectPlayer.effectManager.current()
            ?.callJsMethod("setTextOnMask", textOnMaskInfo.getEffectPlayerMessage())
    }

    override fun playbackStop() {
        effectPlayer.playbackStop()
    }

    override fun pushFrame(fullImageDataParams: FullImageDataParams) {
        effectPlayer.pushFrame(FenriroClassFactory.createFullImageData(fullImageDataParams))
    }

    override fun setExternalCameraTexture(textureId: Int, width: Int, height: Int) {
        effectPlayer.setExternalCameraTexture(textureId, width, height)
    }

    override fun setRenderConsistencyMode(consistencyMode: ConsistencyMode) {
        effectPlayer.setRenderConsistencyMode(FenriroClassFactory.createConsistencyMode(consistencyMode))
    }

    override fun setUseExtCamTex(use: Boolean) {
        effectPlayer.setUseExtCamTex(use)
    }

    override fun getOnTouchListener(): View.OnTouchListener {
        return maskTouchListener
    }

    /**
     * Reads metadata statically by path, so no effect has to be loaded. The duration comes from
     * parsing the same path as a Uri.
     */
    override fun getArEffectInfo(path: String): ArEffectInfo {
        return with(EffectManager.getEffectInfo(path)) {
            ArEffectInfo(
                effectPath = path,
                usesBackgroundSegmentation = usesBgSeparation,
                usesTouches = usesTouches,
                duration = effectConfigParser.getEffectDuration(effectUri = Uri.parse(path))
            )
        }
    }

    /**
     * Evaluates the code in the current effect with a null callback, so no result comes back, and
     * does nothing when no effect is loaded.
     */
    override fun invokeAction(code: String) {
        effectPlayer.effectManager.current()?.evalJs(code, null)
    }

    override fun readPixels(w: Int, h: Int): ByteBuffer? {
        return null
    }

    /**
     * Zero effect volume is applied once, in the init block.
     */
    companion object {
        private const val VOLUME_OFF = 0f
    }
}
