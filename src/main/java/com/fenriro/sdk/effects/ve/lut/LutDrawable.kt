package com.fenriro.sdk.effects.ve.lut

import android.net.Uri
import android.opengl.GLES20
import android.util.Size
import com.fenriro.sdk.core.Intensive
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.gl.draw.GLDrawerLUTOrDefault
import java.io.File
import java.nio.FloatBuffer
import java.util.UUID

/**
 * A colour filter (type 0): the LUT image at [lutUri] (an n x n x n cube laid out in n x n slices,
 * or a folder holding one such PNG) applied to the whole frame.
 */
class LutDrawable(val lutUri: Uri) : VisualEffectDrawable {
    override val uuid: UUID = UUID.randomUUID()
    override val type: Int = 0
    override val cacheKey: String = lutUri.toString()
    override val renderParamsProvider: RenderParamsProvider = RenderParamsProvider { null }

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = LutRenderer(lutFile(), effectSize)

    private fun lutFile(): String? {
        val file = File(lutUri.path ?: return null)
        return if (file.isDirectory) {
            file.listFiles { child -> child.extension.equals("png", ignoreCase = true) }?.minOrNull()?.absolutePath
        } else {
            file.absolutePath
        }
    }
}

/**
 * Draws the frame through the LUT at [lutPath] with [GLDrawerLUTOrDefault]; its strength follows
 * [setIntensity]. The drawer is made on the first render, on the GL thread.
 */
class LutRenderer(private val lutPath: String?, private val drawSize: Size) : EffectRenderer, Intensive {

    private var drawer: GLDrawerLUTOrDefault? = null
    private var intensity = 1f

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity
        drawer?.setLutIntensity(intensity)
    }

    override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) {
        val lutDrawer = drawer ?: GLDrawerLUTOrDefault().apply {
            loadFromPath(lutPath)
            setLutIntensity(intensity)
        }.also { drawer = it }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFb)
        GLES20.glViewport(0, 0, drawSize.width, drawSize.height)
        lutDrawer.draw(false, sourceTexture)
    }

    override fun release() {
        drawer = null
    }
}
