/*
 * Returns a factory lambda that creates an ObjectEditorActionProvider from three dependencies
 * resolved by type from the scope.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.ve.timeline.`object`.data.ObjectEditorActionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * With no declared return type, the lambda is inferred to produce the concrete class rather than
 * an interface.
 */
@Suppress("FunctionName")
internal fun ObjectEditorActionProviderFactory() =
    { scope: Scope, _: ParametersHolder ->
        ObjectEditorActionProvider(
            editorConfig = scope.get(),
            objectEditorConfig = scope.get(),
            stickerKeyProvider = scope.get(),
        )
    }
