/*
 * Koin definition that provides FenriroEffectPlayerActionDataManager as the
 * EffectPlayerActionDataManager, pointed at the AR effects resource manager's storage directory.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.arcloud.manager.ArEffectsResourceManager
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.ve.flow.FenriroEffectPlayerActionDataManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EffectPlayerActionDataManagerDefinition : Function2<Scope, ParametersHolder, EffectPlayerActionDataManager> {
    /**
     * Only the path string of storageEffectsDir is passed on; context and imageConverter resolve
     * by parameter type.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectPlayerActionDataManager =
        FenriroEffectPlayerActionDataManager(
            context = scope.get(),
            storageEffectsDir = scope.get<ArEffectsResourceManager>().storageEffectsDir.path,
            imageConverter = scope.get()
        )
}
