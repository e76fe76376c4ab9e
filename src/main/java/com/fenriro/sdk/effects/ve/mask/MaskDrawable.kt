package com.fenriro.sdk.effects.ve.mask

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualMaskEffectDrawable
import java.nio.FloatBuffer
import java.util.UUID

/**
 * The AR mask effect (draw type 4). The mask renderer applies it through the effect player, so
 * its own renderer in the effect chain draws nothing.
 */
class MaskDrawable(override val effectUri: Uri) : VisualMaskEffectDrawable {
    override val uuid: UUID = UUID.randomUUID()
    override val type: Int = 4
    override val cacheKey: String = effectUri.toString()
    override val renderParamsProvider: RenderParamsProvider = RenderParamsProvider { null }

    override fun createEffectRenderer(effectSize: Size): EffectRenderer = object : EffectRenderer {
        override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) = Unit
        override fun release() = Unit
    }
}
