/*
 * Shared base for transition drawables that stores the duration for subclasses' renderers and
 * returns no render params.
 */
package com.fenriro.sdk.effects.ve.transitions

import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import java.util.UUID

abstract class BaseTransitionEffectDrawable(protected val durationSec: Float) : VisualEffectDrawable {

    /**
     * Keyed only by class name, so instances with different durations share one cache key.
     */
    override val cacheKey: String
        get() = javaClass.name

    override val uuid: UUID = UUID.randomUUID()

    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider {
            // Transitions provide no render params
            null
        }

    override val type: Int
        get() = 8
}
