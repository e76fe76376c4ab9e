/*
 * Creates the storage provider factory from the Koin Android context and a UriHelper resolved from
 * the scope; the session params and object-to-file definitions both resolve the
 * StorageProviderFactory it returns.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.core.data.UriHelper
import com.fenriro.sdk.core.data.VeSdkStorageProviderFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StorageProviderFactoryDefinition : (Scope, ParametersHolder) -> StorageProviderFactory {

    override fun invoke(scope: Scope, params: ParametersHolder): StorageProviderFactory =
        VeSdkStorageProviderFactory(scope.androidContext(), scope.get<UriHelper>())
}
