/*
 * Builds the VibrationManager as an AndroidVibrationManager over the scope's Android context. The
 * Koin application must have that context registered before this factory runs.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.domain.AndroidVibrationManager
import com.fenriro.sdk.core.domain.VibrationManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VibrationManagerFactory : Function2<Scope, ParametersHolder, VibrationManager> {
    override fun invoke(scope: Scope, params: ParametersHolder): VibrationManager = AndroidVibrationManager(scope.androidContext())
}
