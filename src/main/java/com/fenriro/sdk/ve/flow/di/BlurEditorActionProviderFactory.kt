/*
 * Returns a factory lambda that builds a BlurEditorActionProvider with no dependencies.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.blur.data.BlurEditorActionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both lambda arguments are ignored, so each call yields a new instance.
 */
@Suppress("FunctionName")
internal fun BlurEditorActionProviderFactory(): (Scope, ParametersHolder) -> BlurEditorActionProvider =
    { _, _ ->
        BlurEditorActionProvider()
    }
