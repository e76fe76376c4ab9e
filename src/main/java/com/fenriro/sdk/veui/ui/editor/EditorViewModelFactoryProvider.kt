/*
 * Lazily builds a Koin ViewModel factory for EditorViewModel. The stored qualifier, parameters and
 * scope are passed through unchanged.
 */
package com.fenriro.sdk.veui.ui.editor

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class EditorViewModelFactoryProvider(
    private val ownerProvider: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
      // ownerProvider runs on every invocation, so each call uses whatever owner it returns at
      // that moment.
      return getViewModelFactory(ownerProvider(), EditorViewModel::class, qualifier, parameters, null, scope)
    }
}
