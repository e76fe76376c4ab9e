package com.fenriro.sdk.core.domain

import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.ArEffectInfo

/**
 * Gives each AR effect the provider of its actions, and holds at most one provider at a time.
 */
interface EffectPlayerActionDataManager {
    fun createProvider(arEffectInfo: ArEffectInfo): EffectPlayerActionDataProvider

    fun isEffectAvailable(effect: ArEffect): Boolean

    /** Releases the provider created last. */
    fun release()
}

/**
 * The actions of an effect without actions of its own: the defaults of
 * [EffectPlayerActionDataProvider].
 */
class DefaultActionDataProvider(override val effectInfo: ArEffectInfo) : EffectPlayerActionDataProvider()

/**
 * The actions of the scanner effect, which the camera activates again when it resumes.
 */
class ScannerActionDataProvider(override val effectInfo: ArEffectInfo) : EffectPlayerActionDataProvider()
