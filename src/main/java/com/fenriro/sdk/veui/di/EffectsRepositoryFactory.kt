/*
 * Koin factory that exposes VideoEditorEffectsRepository through the EffectsRepository interface,
 * creating a fresh repository with no injected dependencies on every invocation.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.VideoEditorEffectsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EffectsRepositoryFactory : (Scope, ParametersHolder) -> EffectsRepository {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectsRepository =
        VideoEditorEffectsRepository()
}
