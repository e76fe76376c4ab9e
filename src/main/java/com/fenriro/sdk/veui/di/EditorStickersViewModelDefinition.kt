/*
 * Creates an EditorStickersViewModel from a sticker loader resolved by type and the launch delay
 * bound under taskDelayMs, the same qualifier InteractionOnVideoViewModelDefinition reads.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.sticker.EditorStickersViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object EditorStickersViewModelDefinition : Function2<Scope, ParametersHolder, EditorStickersViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = EditorStickersViewModel(
        stickerLoader = scope.get(),
        largeTaskLaunchDelayMillis = scope.get(named("taskDelayMs")),
    )
}
