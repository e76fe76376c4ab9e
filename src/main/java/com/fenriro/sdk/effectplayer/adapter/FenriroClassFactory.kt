/*
 * Translates the adapter's core parameter types into Fenriro SDK types and builds effect players
 * backed by the SDK. Frame parameters branch on their source type into one of three FullImageData
 * builders, and all three share the same orientation conversion. The enum conversions are
 * exhaustive one-to-one `when` expressions. The two player builders create a native EffectPlayer
 * from a size-based configuration and throw if creation returns null. Each then wraps the result
 * in FenriroEffectPlayer with a fresh EffectConfigParser.
 */
package com.fenriro.sdk.effectplayer.adapter

import android.content.Context
import android.util.Size

import com.fenriro.sdk.core.EditorEffectPlayer
import com.fenriro.sdk.core.EffectConfigParser
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.core.params.PixelFormatType
import com.fenriro.sdk.core.params.TouchParams
import com.fenriro.sdk.effect_player.CameraOrientation
import com.fenriro.sdk.effect_player.ConsistencyMode
import com.fenriro.sdk.effect_player.EffectPlayer
import com.fenriro.sdk.effect_player.EffectPlayerConfiguration
import com.fenriro.sdk.effect_player.ProcessImageParams
import com.fenriro.sdk.types.FullImageData
import com.fenriro.sdk.types.PixelFormat
import com.fenriro.sdk.types.Touch

/**
 * FenriroClassFactory creates Fenriro SDK classes from the core params of effect-player-adapter.
 */
object FenriroClassFactory {

    /**
     * A new resource manager is built from the same context on every call, so each utility manager
     * gets its own.
     */
    fun createUtilityManager(context: Context, faceArToken: String): FenriroUtilityManager {
        return FenriroUtilityManager(context, createEffectResourceManager(context), faceArToken)
    }

    /**
     * Dispatches on the frame's source type. Because this `when` is an expression over an enum,
     * adding a Type constant stops compilation until a branch is added here.
     */
    fun createFullImageData(fullImageDataParams: FullImageDataParams): FullImageData {
        return when (fullImageDataParams.type) {
            FullImageDataParams.Type.PUSH_FRAME -> fullImageDataParams.asPushFrameFullImageData()
            FullImageDataParams.Type.HQ_PHOTO -> fullImageDataParams.asHqPhotoFullImageData()
            FullImageDataParams.Type.PLAY_VIDEO -> fullImageDataParams.asPlayVideoFullImageData()
        }
    }

    fun createPixelFormat(pixelFormatType: PixelFormatType): PixelFormat {
        return pixelFormatType.getPixelFormat()
    }

    /**
     * Takes no input and always passes null as the only constructor argument.
     */
    fun createProcessImageParams(): ProcessImageParams {
        return ProcessImageParams(null)
    }

    /**
     * Copies x, y and id unchanged, with no scaling or coordinate conversion.
     */
    fun createBunubaTouch(touchParams: TouchParams): Touch {
        return touchParams.asFenriroTouch()
    }

    /**
     * Sizes the native configuration to the given frame dimensions. The null check stays an
     * explicit `if` because of the suppressed inspection, and it throws IllegalStateException when
     * native creation fails.
     */
    @Suppress("FoldInitializerAndIfToElvis")
    fun createCameraEffectPlayer(size: Size, maxFaces: Int): EditorEffectPlayer {
        val effectPlayerConfiguration = EffectPlayerConfiguration.create(
            size.width, size.height
        )
        val effectPlayer = EffectPlayer.create(effectPlayerConfiguration)

        if(effectPlayer == null) {
            throw IllegalStateException("Instance must be initialized!")
        }

        // Caps face tracking at maxFaces and sets the start-up consistency mode on the raw player
        // before it is wrapped. A later setRenderConsistencyMode call on the wrapper can replace
        // that mode.
        effectPlayer.apply {
            setMaxFaces(maxFaces)
            setRenderConsistencyMode(ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED)
        }

        return FenriroEffectPlayer(effectPlayer, EffectConfigParser())
    }

    @Suppress("FoldInitializerAndIfToElvis")
    fun createOfflineVideoEffectPlayer(size: Size, maxFaces: Int): EditorEffectPlayer {

        val effectPlayerConfiguration = EffectPlayerConfiguration.create(
            size.width, size.height
        )
        val effectPlayer = EffectPlayer.create(effectPlayerConfiguration)

        // Fails fast with IllegalStateException instead of returning a wrapper around a null
        // player.
        if(effectPlayer == null) {
            throw IllegalStateException("EffectPlayer for offline video must be initialized!")
        }

        return FenriroEffectPlayer(effectPlayer, EffectConfigParser())
    }

    /**
     * Maps each constant by name, except DEFAULT_SYNCHRONOUS_WHEN_TRACKING, which becomes
     * SYNCHRONOUS_WHEN_EFFECT_LOADED, the same mode the camera player starts with.
     */
    fun createConsistencyMode(consistencyMode: com.fenriro.sdk.core.params.ConsistencyMode): ConsistencyMode {
        return when(consistencyMode) {
            com.fenriro.sdk.core.params.ConsistencyMode.SYNCHRONOUS -> ConsistencyMode.SYNCHRONOUS
            com.fenriro.sdk.core.params.ConsistencyMode.ASYNCHRONOUS_CONSISTENT -> ConsistencyMode.ASYNCHRONOUS_CONSISTENT
            com.fenriro.sdk.core.params.ConsistencyMode.ASYNCHRONOUS_INCONSISTENT -> ConsistencyMode.ASYNCHRONOUS_INCONSISTENT
            com.fenriro.sdk.core.params.ConsistencyMode.DEFAULT_SYNCHRONOUS_WHEN_TRACKING -> ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED
        }

    }

    /**
     * Receives the app's asset manager and its private files directory.
     */
    fun createEffectResourceManager(context: Context): EffectPlayerResourceManager {
        return EffectPlayerResourceManager(context.assets, context.filesDir)
    }

    /**
     * Maps the four right-angle orientations one-to-one between the core enum and the SDK enum.
     */
    private fun FullImageDataParams.getFenriroCameraOrientation(): CameraOrientation {
        return when (cameraOrientation) {
            com.fenriro.sdk.core.params.CameraOrientation.DEG_0 -> CameraOrientation.DEG_0
            com.fenriro.sdk.core.params.CameraOrientation.DEG_90 -> CameraOrientation.DEG_90
            com.fenriro.sdk.core.params.CameraOrientation.DEG_180 -> CameraOrientation.DEG_180
            com.fenriro.sdk.core.params.CameraOrientation.DEG_270 -> CameraOrientation.DEG_270
        }
    }
    private fun PixelFormatType.getPixelFormat(): PixelFormat {
        return when (this) {
            PixelFormatType.RGB -> PixelFormat.RGB
            PixelFormatType.RGBA -> PixelFormat.RGBA
            PixelFormatType.BGR -> PixelFormat.BGR
            PixelFormatType.BGRA -> PixelFormat.BGRA
            PixelFormatType.ARGB -> PixelFormat.ARGB
        }
    }
    private fun FullImageDataParams.asPushFrameFullImageData(): FullImageData {
        // A pixelFormat of 1 selects the single-plane constructor, which uses only plane0 and
        // rowStride0. Any other value builds a three-plane image with per-plane row and pixel
        // strides.
        return if (pixelFormat == 1) {
            FullImageData(
                plane0,
                Size(width, height),
                rowStride0,
                FullImageData.Orientation(
                    getFenriroCameraOrientation(),
                    isRequireMirroring,
                    faceOrientation
                )
            )
        } else {
            FullImageData(
                Size(width, height),
                plane0,
                plane1,
                plane2,
                rowStride0,
                rowStride1,
                rowStride2,
                pixelStride0,
                pixelStride1,
                pixelStride2,
                FullImageData.Orientation(getFenriroCameraOrientation(), isRequireMirroring, faceOrientation)
            )
        }
    }
    /**
     * Wraps the params' image object rather than raw planes, so width, height and strides are not
     * passed.
     */
    private fun FullImageDataParams.asHqPhotoFullImageData(): FullImageData {
        return FullImageData(
            image,
            FullImageData.Orientation(getFenriroCameraOrientation(), isRequireMirroring, faceOrientation)
        )
    }

    /**
     * Row stride is derived as width * 4, so a frame 720 pixels wide gives 2880. Face orientation
     * is fixed at 0 rather than taken from the params.
     */
    private fun FullImageDataParams.asPlayVideoFullImageData(): FullImageData {
        return FullImageData(
            plane0,
            Size(width, height),
            width * 4,
            FullImageData.Orientation(getFenriroCameraOrientation(), isRequireMirroring, 0)
        )
    }

    private fun TouchParams.asFenriroTouch(): Touch {
        return Touch(x, y, id)
    }
}
