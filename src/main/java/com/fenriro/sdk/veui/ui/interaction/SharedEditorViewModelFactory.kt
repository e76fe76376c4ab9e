/*
 * Builds, on each call, a Koin view model factory for EditorViewModel from the held store owner
 * provider, qualifier, parameters and scope.
 */
package com.fenriro.sdk.veui.ui.interaction

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.fenriro.sdk.veui.ui.editor.EditorViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class SharedEditorViewModelFactory(
    private val ownerProvider: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope,
) : () -> ViewModelProvider.Factory {

    /**
     * The owner lambda runs on every call, so whichever owner it returns at that moment backs the
     * factory.
     */
    override fun invoke(): ViewModelProvider.Factory = getViewModelFactory(
        ownerProvider.invoke(),
        EditorViewModel::class,
        qualifier,
        parameters,
        null,
        scope
    )
}
