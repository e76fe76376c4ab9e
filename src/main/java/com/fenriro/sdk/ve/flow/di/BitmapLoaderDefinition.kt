/*
 * Koin definition that builds a BitmapLoader over the Application's asset manager and cache
 * directory; the passed parameters are not used.
 */
package com.fenriro.sdk.ve.flow.di

import android.app.Application
import com.fenriro.sdk.core.data.BitmapLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BitmapLoaderDefinition : Function2<Scope, ParametersHolder, BitmapLoader> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BitmapLoader =
        scope.get<Application>().run {
            BitmapLoader(assets, cacheDir)
        }
}
