/*
 * Creates an InteractionOnVideoViewModel from an interest loader resolved by type and the
 * largeTaskLaunchDelayMillis value bound under taskDelayMs, the qualifier
 * EditorStickersViewModelDefinition also reads.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object InteractionOnVideoViewModelDefinition : Function2<Scope, ParametersHolder, InteractionOnVideoViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = InteractionOnVideoViewModel(
        interestLoader = scope.get(),
        largeTaskLaunchDelayMillis = scope.get(named("taskDelayMs")),
    )
}
