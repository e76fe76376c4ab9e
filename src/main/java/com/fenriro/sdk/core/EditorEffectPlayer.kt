/*
 * Declares the contract for an effect player driven by a rendering surface. It covers surface
 * lifecycle callbacks, playback control, a per-frame draw returning a Long, and pixel readback or
 * capture. Effects load and unload either synchronously or asynchronously, with an optional
 * activation listener. Frames arrive through an external camera texture or as pushed image data,
 * optionally numbered, under a chosen consistency mode. Further members cover single-image
 * processing with a pixel format, text on mask, named actions, access to an input manager, and a
 * final destroy.
 */
package com.fenriro.sdk.core

import android.view.View
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.params.ConsistencyMode
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.core.params.PixelFormatType
import com.fenriro.sdk.core.params.ProcessImageParams
import com.fenriro.sdk.core.params.TextOnMaskInfo
import java.nio.ByteBuffer

interface EditorEffectPlayer {

    // surface events
    fun surfaceCreated(width: Int, height: Int)
    fun surfaceChanged(width: Int, height: Int)
    fun surfaceDestroyed()

    fun getOnTouchListener(): View.OnTouchListener

    fun playbackPlay()
    fun playbackPause()
    fun playbackStop()

    fun draw(): Long

    fun readPixels(w: Int, h: Int): ByteBuffer?
    fun captureBlit(width: Int, height: Int)

    // load/unload effect api
    fun loadEffect(path: String)
    fun loadEffectAsync(path: String, listener: OnEffectActivatedListener?)
    fun unloadEffect()
    fun unloadEffectAsync()

    fun setEffectSize(width: Int, height: Int)

    fun getArEffectInfo(path: String): ArEffectInfo

    // video effects api
    fun setUseExtCamTex(use: Boolean)
    fun setExternalCameraTexture(textureId: Int, width: Int, height: Int)
    fun pushFrame(fullImageDataParams: FullImageDataParams)
    fun pushFrameWithNumber(fullImageData: FullImageDataParams, frameNum: Long)
    fun setRenderConsistencyMode(consistencyMode: ConsistencyMode)

    fun processImage(
        fullImageData: FullImageDataParams,
        pixelFormat: PixelFormatType,
        params: ProcessImageParams,
    ): ByteBuffer?

    fun setTextOnMask(textOnMaskInfo: TextOnMaskInfo)
    fun invokeAction(code: String)

    fun getInputManager(): EditorInputManager

    fun destroy()
}
