/*
 * Creates a GlideImageLoader bound to the host object that the caller passes as the first Koin
 * parameter. The host's runtime type decides which constructor argument receives it.
 */
package com.fenriro.sdk.veui.di

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.veui.data.GlideImageLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GlideImageLoaderFactory : Function2<Scope, ParametersHolder, ImageLoader> {
    override fun invoke(scope: Scope, params: ParametersHolder): ImageLoader {
        val source = params.get<Any>(0)
        // Each supported host type goes to its own named constructor argument. A Fragment goes to
        // source, a View to viewSource and a Context to contextSource.
        return when (source) {
            is Fragment -> {
                GlideImageLoader(source = source)
            }
            is View -> {
                GlideImageLoader(viewSource = source)
            }
            is Context ->
                GlideImageLoader(contextSource = source)
            else -> {
                // Any other object passed as the first parameter ends here with
                // IllegalArgumentException.
                throw IllegalArgumentException("Illegal source for GlideImageLoader")
            }
        }
    }
}
