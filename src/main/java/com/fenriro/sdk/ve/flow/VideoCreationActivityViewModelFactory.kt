/*
 * Callable that builds a Koin view model factory for VideoCreationViewModel from the owner,
 * qualifier, parameter supplier and scope it was given.
 */
package com.fenriro.sdk.ve.flow

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class VideoCreationActivityViewModelFactory(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope
) : () -> ViewModelProvider.Factory {
    /**
     * Each call returns a new factory built from the same stored arguments.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return getViewModelFactory(
            owner,
            VideoCreationViewModel::class,
            qualifier,
            parameters,
            null,
            scope,
        )
    }
}
