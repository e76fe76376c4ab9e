/*
 * Binds the pop-up dialog provider type to DraftOptionsDialogProvider for Koin: each invoke call
 * returns a new instance built with no arguments from the scope.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.veui.ui.drafts.DraftOptionsDialogProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object DraftOptionsDialogDefinition :
    Function2<Scope, ParametersHolder, PopUpDialogProvider> {

    override fun invoke(scope: Scope, any: ParametersHolder): PopUpDialogProvider {
        return DraftOptionsDialogProvider()
    }
}
