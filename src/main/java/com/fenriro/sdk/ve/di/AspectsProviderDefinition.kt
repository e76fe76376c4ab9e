/*
 * Creates a new EditorAspectProvider on each call, ignoring scope and parameters; the analytics
 * converter definition resolves this AspectsProvider type from its scope.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.data.EditorAspectProvider
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AspectsProviderDefinition : (Scope, ParametersHolder) -> AspectsProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): AspectsProvider =
        EditorAspectProvider()
}
