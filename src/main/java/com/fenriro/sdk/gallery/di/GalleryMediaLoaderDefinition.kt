/*
 * Koin factory that builds the gallery's GalleryMediaContentLoader from the Android context, the
 * named minimum source duration and the gallery validation wrapper.
 */
package com.fenriro.sdk.gallery.di

import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.gallery.domain.GalleryMediaContentLoader
import com.fenriro.sdk.gallery.domain.GalleryMediaLoader
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Needs androidContext registered in Koin and a definition qualified "minVideoSourceDuration"; if
 * either is missing, scope.get throws and resolving the loader fails.
 */
internal object GalleryMediaLoaderDefinition : Function2<Scope, ParametersHolder, GalleryMediaLoader> {
    /**
     * Videos shorter than the "minVideoSourceDuration" setting are left out of the gallery.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): GalleryMediaLoader =
        GalleryMediaContentLoader(
            scope.androidContext(),
            scope.get(named("minVideoSourceDuration")),
            scope.get<MediaDataGalleryValidationWrapper>()
        )
}
