/*
 * Koin factory that assembles an ImageConverter from the Android context plus three collaborators
 * resolved from the scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.domain.ImageConverter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageConverterFactory : (Scope, ParametersHolder) -> ImageConverter {
    /**
     * Each scope.get() resolves by the parameter's declared type, so the size resolver, resolution
     * provider and aspect ratio provider must all be registered.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ImageConverter =
        ImageConverter(
            context = scope.androidContext(),
            mediaSizeResolver = scope.get(),
            mediaResolutionProvider = scope.get(),
            aspectRatioProvider = scope.get(),
        )
}
