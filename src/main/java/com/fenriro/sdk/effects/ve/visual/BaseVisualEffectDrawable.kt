/*
 * Common base for visual effect drawables that fixes their type and render params and refuses
 * construction when the license does not permit the effect.
 */
package com.fenriro.sdk.effects.ve.visual

import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.util.UUID

internal abstract class BaseVisualEffectDrawable : VisualEffectDrawable {
    override val uuid = UUID.randomUUID()
    /**
     * javaClass is the runtime subclass, so all instances of one effect share this key.
     */
    override val cacheKey = javaClass.name

    override val type: Int
        get() = 1

    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider { null }

    /**
     * Throws IllegalArgumentException("Not available") when the license check fails for this
     * subclass's effect id.
     */
    init {
        require(FenriroLicenseManager.supportsPostProcessingEffect(
                VideoEffectsHelper.getIdByEffectClass(javaClass))) { "Not available" }
    }
}
