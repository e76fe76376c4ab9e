/*
 * Koin factory that provides the ViewProvider binding as a new LottieThumbLoadingViewProvider,
 * taking nothing from the scope or the supplied parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.ViewProvider
import com.fenriro.sdk.veui.ui.trimmer.LottieThumbLoadingViewProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LottieThumbLoadingViewProviderFactory : (Scope, ParametersHolder) -> ViewProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewProvider =
        LottieThumbLoadingViewProvider()
}
