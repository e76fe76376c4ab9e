/*
 * Builds the Koin ViewModel factory for VideoTrimmerViewModel on demand, using the given
 * qualifier, parameters and scope.
 */
package com.fenriro.sdk.veui.ui.trimmer

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ViewModelFactoryProvider(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // ownerProducer runs on each invoke, so the owner is resolved only when a factory is
        // requested, not when this provider is built.
        return getViewModelFactory(
            ownerProducer(),
            VideoTrimmerViewModel::class,
            qualifier,
            parameters,
            null,
            scope
        )
    }
}
