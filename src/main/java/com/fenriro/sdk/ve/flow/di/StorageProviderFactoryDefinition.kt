/*
 * Koin definition that returns the DraftManager resolved from the scope as the
 * StorageProviderFactory instead of building a separate implementation; this compiles only because
 * DraftManager is a StorageProviderFactory.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.StorageProviderFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StorageProviderFactoryDefinition :
    Function2<Scope, ParametersHolder, StorageProviderFactory> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): StorageProviderFactory =
        scope.get<DraftManager>()
}
