/*
 * Koin factory that binds PopUpDialogProvider to a new EditorBackDialogProvider, so pop-up dialog
 * requests injected through that interface are served by this class.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.ui.PopUpDialogProvider
import com.fenriro.sdk.veui.ui.editor.EditorBackDialogProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PopUpDialogProviderFactory : (Scope, ParametersHolder) -> PopUpDialogProvider {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PopUpDialogProvider =
        EditorBackDialogProvider()
}
