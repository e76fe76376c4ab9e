/*
 * Builds a Koin ViewModelProvider.Factory for CameraViewModel, binding the given qualifier,
 * parameter definition and Koin scope, so the view model is resolved from that scope.
 */
package com.fenriro.sdk.cameraui.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class CameraViewModelFactoryProvider(
    private val ownerProvider: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
    private val scope: Scope,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return getViewModelFactory(
            ownerProvider.invoke(),
            CameraViewModel::class,
            qualifier,
            parameters,
            null,
            scope,
        )
    }

}
