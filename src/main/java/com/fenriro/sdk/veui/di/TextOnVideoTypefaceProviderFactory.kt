/*
 * Binds TextOnVideoTypefaceProvider to SystemTextOnVideoTypefaceProvider. Each invoke constructs a
 * new instance with no arguments and pulls no other bindings from the Koin scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.domain.textonvideo.SystemTextOnVideoTypefaceProvider
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TextOnVideoTypefaceProviderFactory : Function2<Scope, ParametersHolder, TextOnVideoTypefaceProvider> {
    override fun invoke(scope: Scope, params: ParametersHolder): TextOnVideoTypefaceProvider {
        return SystemTextOnVideoTypefaceProvider()
    }
}
