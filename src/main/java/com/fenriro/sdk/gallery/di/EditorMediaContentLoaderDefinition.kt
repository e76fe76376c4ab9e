/*
 * Koin factory that resolves the EditorMediaContentLoader by reusing the GalleryMediaLoader
 * binding and casting it.
 */
package com.fenriro.sdk.gallery.di

import com.fenriro.sdk.core.data.EditorMediaContentLoader
import com.fenriro.sdk.gallery.domain.GalleryMediaLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The cast throws ClassCastException if the bound GalleryMediaLoader does not also implement
 * EditorMediaContentLoader.
 */
internal object EditorMediaContentLoaderDefinition : Function2<Scope, ParametersHolder, EditorMediaContentLoader> {
    /**
     * The gallery's loader is an EditorMediaContentLoader too: one instance, one cache.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): EditorMediaContentLoader =
        scope.get<GalleryMediaLoader>() as EditorMediaContentLoader
}
