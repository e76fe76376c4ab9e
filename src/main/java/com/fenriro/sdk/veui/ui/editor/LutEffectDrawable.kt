package com.fenriro.sdk.veui.ui.editor

import android.opengl.GLES20
import android.util.Size
import com.fenriro.sdk.core.Intensive
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.gl.draw.GLDrawerLUTOrDefault
import java.nio.FloatBuffer
import java.util.UUID

/**
 * The editor's colour filter (drawable type 0, the LUT that the effects drawer finds by type): the
 * whole frame mapped through the LUT image at [lutPath], at the intensity the player sets.
 */
internal class LutEffectDrawable(private val lutPath: String) : VisualEffectDrawable {
    override val uuid: UUID = UUID.randomUUID()
    override val type: Int = 0
    override val cacheKey: String = lutPath
    override val renderParamsProvider: RenderParamsProvider = RenderParamsProvider { null }

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = LutRenderer(lutPath)
}

/**
 * Draws the source texture into the target frame buffer through the LUT; made on the GL thread.
 */
private class LutRenderer(lutPath: String) : EffectRenderer, Intensive {
    private val drawer = GLDrawerLUTOrDefault().apply { loadFromPath(lutPath) }

    override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFb)
        drawer.draw(false, sourceTexture)
    }

    override fun setIntensity(intensity: Float) {
        drawer.setLutIntensity(intensity)
    }

    override fun release() {
        drawer.release()
    }
}
