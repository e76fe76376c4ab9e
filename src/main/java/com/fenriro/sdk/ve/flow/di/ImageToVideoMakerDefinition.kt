/*
 * Koin definition that builds the ImageToVideoMaker as a StoriesMaker, with the first five
 * arguments resolved by type from the scope and the Android context passed last.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.veui.domain.managers.StoriesMaker
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageToVideoMakerDefinition : Function2<Scope, ParametersHolder, ImageToVideoMaker> {
    override fun invoke(scope: Scope, it: ParametersHolder): ImageToVideoMaker =
        StoriesMaker(scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.androidContext())
}
