/*
 * Builds an AutoCutViewModel from the Koin scope, resolving all four constructor arguments by
 * their declared types, so each must be registered without a qualifier.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.autocut.AutoCutViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AutoCutViewModelDefinition : Function2<Scope, ParametersHolder, AutoCutViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = AutoCutViewModel(
        videoPlayerProvider = scope.get(),
        sessionProvider = scope.get(),
        mediaResolutionProvider = scope.get(),
        mediaSizeResolver = scope.get(),
    )
}
