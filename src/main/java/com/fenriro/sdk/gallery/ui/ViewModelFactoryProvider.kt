/*
 * Produces the ViewModelProvider factory for GalleryViewModel when the lazy view-model delegate
 * asks for it. Each invoke calls Koin's getViewModelFactory with the owner fragment, the optional
 * qualifier and parameters, and the given scope.
 */
package com.fenriro.sdk.gallery.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class ViewModelFactoryProvider(
    private val ownerProducer: () -> Fragment,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = getViewModelFactory(
        owner = ownerProducer.invoke(),
        clazz = GalleryViewModel::class,
        qualifier = qualifier,
        parameters = parameters,
        null,
        scope = scope
    )
}
