/*
 * Each invoke returns a new default TextOnVideoColorProvider. The Koin scope and parameters it
 * receives are ignored, so construction needs no other bindings.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.TextOnVideoColorProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TextOnVideoColorProviderFactory : Function2<Scope, ParametersHolder, TextOnVideoColorProvider> {
    override fun invoke(scope: Scope, params: ParametersHolder): TextOnVideoColorProvider {
        return TextOnVideoColorProvider()
    }
}
