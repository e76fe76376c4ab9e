/*
 * Supplies a CameraResetDialogProvider as the ResetDialogProvider, built with whatever Context the
 * scope resolves via get<Context>() rather than through androidContext().
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import com.fenriro.sdk.cameraui.ui.alert.CameraResetDialogProvider
import com.fenriro.sdk.cameraui.ui.alert.ResetDialogProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResetDialogProviderDefinition : Function2<Scope, ParametersHolder, ResetDialogProvider> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): ResetDialogProvider = CameraResetDialogProvider(scope.get<Context>())
}
