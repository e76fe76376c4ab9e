package com.fenriro.sdk.core.effects

import java.nio.FloatBuffer
import java.util.UUID

/**
 * An effect placed on the timeline; [type] tells the kind of effect apart.
 */
interface EffectDrawable {
    val uuid: UUID
    val type: Int
}

/**
 * Draws an effect from a source texture into a frame buffer with GL.
 */
interface EffectRenderer {
    fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float)

    fun release()
}

/**
 * Gives the per-frame parameters of an effect, null when it has none.
 */
fun interface RenderParamsProvider {
    fun getRenderParams(): FloatBuffer?
}
