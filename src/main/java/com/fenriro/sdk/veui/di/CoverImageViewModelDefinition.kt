/*
 * Assembles a CoverImageViewModel from the Koin scope, mixing the Android context, lookups matched
 * by type and one named lookup.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.cover.CoverImageViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CoverImageViewModelDefinition : Function2<Scope, ParametersHolder, CoverImageViewModel> {
    /**
     * androidContext() needs Koin to have been started with an Android context, and the gallery
     * validator comes from the imageDataValidator qualifier rather than a plain type match.
     */
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = CoverImageViewModel(
        context = scope.androidContext(),
        sessionHelper = scope.get(),
        exportParamsHolder = scope.get(),
        mediaDataGalleryValidator = scope.get(named("imageDataValidator")),
        actionHandler = scope.get(),
        videoPlayerProvider = scope.get(),
        thumbCollectorsCache = scope.get(),
        editorConfig = scope.get(),
    )
}
