package com.fenriro.sdk.ve.flow.di

import android.content.Context

import com.fenriro.sdk.core.data.MediaDataGalleryValidationWrapper
import com.fenriro.sdk.core.data.MediaDataGalleryValidator

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Creates a [MediaDataGalleryValidationWrapper] combining the video and image data validators.
 */
internal fun VeFlowKoinModuleMediaDataGalleryValidationWrapperFactory(): Function2<Scope, ParametersHolder, MediaDataGalleryValidationWrapper> =
    { scope,_ ->
        MediaDataGalleryValidationWrapper(
            scope.get<Context>(),
            scope.get<MediaDataGalleryValidator>(qualifier = named("videoDataValidator")),
            scope.get<MediaDataGalleryValidator>(qualifier = named("imageDataValidator"))
        )
    }
