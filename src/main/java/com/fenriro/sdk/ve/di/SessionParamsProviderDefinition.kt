/*
 * Supplies session parameters through VeSdkSessionsParamsProvider, backed by the scope's
 * StorageProviderFactory, the same dependency type the ObjectToFileManager definition uses;
 * parameters are unused.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.ve.data.VeSdkSessionsParamsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionParamsProviderDefinition : (Scope, ParametersHolder) -> SessionParamsProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): SessionParamsProvider =
        VeSdkSessionsParamsProvider(scope.get<StorageProviderFactory>())
}
