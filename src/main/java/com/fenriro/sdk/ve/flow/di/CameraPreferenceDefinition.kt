/*
 * Koin definition that builds a CameraPreference from the Context bound in the scope; the
 * definition parameters are ignored.
 */
package com.fenriro.sdk.ve.flow.di

import android.content.Context
import com.fenriro.sdk.cameraui.data.CameraPreference
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraPreferenceDefinition :
    Function2<Scope, ParametersHolder, CameraPreference> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraPreference =
        CameraPreference(scope.get<Context>())
}
