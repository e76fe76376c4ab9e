/*
 * Draws one decoded video texture into a render target of drawWidth by drawHeight. Each draw call
 * clears the viewport, may paint a blurred copy of the frame as background, and then draws the
 * frame itself on top using the matrices from DecodeParams. The blur drawer is built lazily the
 * first time a CenterInside scale with a Blur background is drawn, and release frees it only if it
 * was built.
 */
package com.fenriro.sdk.ve.gl

import android.util.Log
import com.fenriro.sdk.core.gl.BnBGLUtils
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB
import com.fenriro.sdk.core.gl.draw.GlDrawTextureBlur
import com.fenriro.sdk.core.media.ReleasableObject
import com.fenriro.sdk.ve.data.VideoBackgroundType
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.media.DecodeParams

class GlDrawVideoFrame(
    private val externalTexture: Boolean,
    private val drawWidth: Int,
    private val drawHeight: Int
) : ReleasableObject {

    private val texDrawer: GLDrawTextureRGB = GLDrawTextureRGB(externalTexture)

    /**
     * NONE skips locking, so the first blur draw and release must happen on the same thread that
     * owns the GL context.
     */
    private val blurDrawerDelegate = lazy(LazyThreadSafetyMode.NONE) {
        GlDrawTextureBlur(externalTexture, drawWidth, drawHeight)
    }

    private val blurDrawer: GlDrawTextureBlur by blurDrawerDelegate

    override fun release() {
        texDrawer.release()
        // Checking isInitialized stops release from building a blur drawer just to free it.
        if (blurDrawerDelegate.isInitialized()) {
            blurDrawer.release()
        }
    }

    fun draw(
        texture: Int,
        renderTarget: Int,
        flipVertical: Boolean,
        params: DecodeParams
    ) {
        // Clearing first means frames without a background keep a cleared border around the video.
        BnBGLUtils.frameViewportClear(renderTarget, drawWidth, drawHeight)

        // The background must be drawn before the frame, or the blur would cover the video.
        drawBackground(texture, renderTarget, flipVertical, params)

        texDrawer.draw(
            flipVertical,
            texture,
            params.vertexMatrix,
            params.textureMatrix
        )
    }

    private fun drawBackground(texture: Int, renderTarget: Int, flipVertical: Boolean, params: DecodeParams) {

        when (val scaleType = params.drawParams.scaleType) {
            is VideoScaleType.CenterInside -> {
                when (val bgType = scaleType.backgroundType) {
                    is VideoBackgroundType.Blur -> {
                        // The blur uses the centered matrices, while the frame itself uses
                        // vertexMatrix and textureMatrix.
                        blurDrawer.draw(
                            texture,
                            renderTarget,
                            bgType.percent,
                            flipVertical,
                            params.centeredVertexMatrix,
                            params.centeredTextureMatrix
                        )
                    }
                    else -> {
                        // Other background types draw nothing here, and only the cleared viewport
                        // shows behind the frame.
                        Log.w(TAG, "Unhandled state - $bgType")
                    }
                }
            }
            else -> {
                Log.w(TAG, "Unhandled state - $scaleType")
            }
        }
    }

    companion object {
        private const val TAG = "GlDrawVideoFrame"
    }
}
