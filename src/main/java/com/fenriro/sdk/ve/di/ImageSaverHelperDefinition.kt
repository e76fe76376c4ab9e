/*
 * Creates an ImageSaverHelper over the ObjectToFileManager resolved from the scope, whose own
 * definition in turn needs a StorageProviderFactory.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.data.ImageSaverHelper
import com.fenriro.sdk.ve.data.ObjectToFileManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageSaverHelperDefinition : (Scope, ParametersHolder) -> ImageSaverHelper {

    override fun invoke(scope: Scope, params: ParametersHolder): ImageSaverHelper =
        ImageSaverHelper(scope.get<ObjectToFileManager>())
}
