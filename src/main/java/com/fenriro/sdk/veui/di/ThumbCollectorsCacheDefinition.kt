/*
 * Builds ThumbCollectorsCache for Koin from the Android Context held by the Koin application.
 * androidContext throws if no context was registered when Koin started.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.ThumbCollectorsCache

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object ThumbCollectorsCacheDefinition :
    Function2<Scope, ParametersHolder, ThumbCollectorsCache> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ThumbCollectorsCache =
        ThumbCollectorsCache(scope.androidContext())
}
