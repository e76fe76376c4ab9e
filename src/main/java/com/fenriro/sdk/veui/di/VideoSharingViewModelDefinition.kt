/*
 * Supplies VideoSharingViewModel with its single dependency, the export flow manager, resolved by
 * type from the Koin scope each time the definition is invoked.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.sharing.VideoSharingViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VideoSharingViewModelDefinition : Function2<Scope, ParametersHolder, VideoSharingViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = VideoSharingViewModel(
        exportFlowManager = scope.get(),
    )
}
