/*
 * Koin definition that exposes the slideshow source video duration, in milliseconds, through an
 * anonymous SlideshowVideoDurationProvider that reads it from EditorConfig.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.SlideshowVideoDurationProvider
import com.fenriro.sdk.veui.data.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SlideshowVideoDurationProviderDefinition : Function2<Scope, ParametersHolder, SlideshowVideoDurationProvider> {
    /**
     * The scope is captured instead of the config, so a missing EditorConfig binding only shows up
     * on the first read of the duration.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): SlideshowVideoDurationProvider =
        object : SlideshowVideoDurationProvider {
            // Looked up on every read so the current editor config is used
            override val slideshowVideoDuration: Long
                get() = scope.get<EditorConfig>().slideShowSourceVideoDurationMs
        }
}
