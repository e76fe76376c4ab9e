/*
 * Builds, on each call, a Koin view model factory for InteractionOnVideoViewModel from the held
 * store owner provider, qualifier, parameters and scope.
 */
package com.fenriro.sdk.veui.ui.interaction

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class InteractionViewModelFactory(
    private val ownerProvider: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope,
) : () -> ViewModelProvider.Factory {

    /**
     * The owner lambda runs only here, so the owner is fetched when the factory is requested, not
     * when this object is built.
     */
    override fun invoke(): ViewModelProvider.Factory = getViewModelFactory(
        ownerProvider.invoke(),
        InteractionOnVideoViewModel::class,
        qualifier,
        parameters,
        null,
        scope
    )
}
