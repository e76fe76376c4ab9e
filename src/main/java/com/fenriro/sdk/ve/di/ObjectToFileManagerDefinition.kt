/*
 * Builds the ObjectToFileManager on top of the scope's StorageProviderFactory; the image saver
 * helper definition resolves the result of this one.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.data.StorageProviderFactory
import com.fenriro.sdk.ve.data.ObjectToFileManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ObjectToFileManagerDefinition : (Scope, ParametersHolder) -> ObjectToFileManager {

    override fun invoke(scope: Scope, params: ParametersHolder): ObjectToFileManager =
        ObjectToFileManager(scope.get<StorageProviderFactory>())
}
