/*
 * Builds a DraftsViewModel from the draft manager resolved by type and the dialog provider
 * registered under the draftOptionsDialog qualifier in the same Koin scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.ui.drafts.DraftsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object DraftsViewModelDefinition : Function2<Scope, ParametersHolder, DraftsViewModel> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder) = DraftsViewModel(
        draftOptionsDialogProvider = scope.get(named("draftOptionsDialog")),
        draftManager = scope.get(),
    )
}
