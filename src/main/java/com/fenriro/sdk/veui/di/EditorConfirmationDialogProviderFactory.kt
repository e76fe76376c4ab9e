/*
 * Koin factory that satisfies ConfirmationDialogProvider with a new
 * EditorConfirmationDialogProvider built without dependencies, so changing the dialog
 * implementation means changing only this returned type.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.alert.EditorConfirmationDialogProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EditorConfirmationDialogProviderFactory : (Scope, ParametersHolder) -> ConfirmationDialogProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ConfirmationDialogProvider =
        EditorConfirmationDialogProvider()
}
