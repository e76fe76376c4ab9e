/*
 * Koin factory for PreviewHandler; it ignores its parameters and builds a new handler on each
 * call.
 */
package com.fenriro.sdk.gallery.di

import com.fenriro.sdk.gallery.ui.preview.PreviewHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PreviewHandlerDefinition : Function2<Scope, ParametersHolder, PreviewHandler> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): PreviewHandler = PreviewHandler()
}
