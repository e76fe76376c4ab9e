/*
 * Koin factory that supplies a Comparator over VideoEffectProvider<EffectDrawable> values,
 * implemented by MaskEffectsComparator; any consumer injecting this comparator type gets that
 * class's ordering, with a new instance per call.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.effects.ve.VideoEffectProvider
import com.fenriro.sdk.veui.data.MaskEffectsComparator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import java.util.Comparator

internal object MaskEffectsComparatorFactory :
    (Scope, ParametersHolder) -> Comparator<VideoEffectProvider<EffectDrawable>> {

    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): Comparator<VideoEffectProvider<EffectDrawable>> = MaskEffectsComparator()

}
