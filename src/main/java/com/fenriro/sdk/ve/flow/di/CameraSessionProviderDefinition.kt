/*
 * Creates a CameraSessionProvider backed by the SessionParamsProvider resolved from the calling
 * Koin scope; the passed parameters are unused, and a missing SessionParamsProvider binding makes
 * the lookup fail.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.session.CameraSessionProvider
import com.fenriro.sdk.core.data.SessionParamsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraSessionProviderDefinition : Function2<Scope, ParametersHolder, CameraSessionProvider> {
  override operator fun invoke(scope: Scope, it: ParametersHolder): CameraSessionProvider = CameraSessionProvider(scope.get<SessionParamsProvider>())
}
