/*
 * Koin definition that assembles the CameraSessionHelper as an InternalCameraSessionHelper from
 * ten constructor arguments, nearly all of them resolved by type from the scope when the
 * definition runs.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraSessionHelper
import com.fenriro.sdk.cameraui.data.InternalCameraSessionHelper
import com.fenriro.sdk.veui.data.EditorSessionHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CameraSessionHelperDefinition : Function2<Scope, ParametersHolder, CameraSessionHelper> {
    /**
     * Untyped gets infer their type from the constructor parameter at the same position, so
     * reordering arguments changes what is looked up; the ninth needs the videoDurationExtractor
     * qualifier.
     */
    override fun invoke(scope: Scope, it: ParametersHolder): CameraSessionHelper = InternalCameraSessionHelper(
        scope.get(),
        scope.get(),
        scope.get<EditorSessionHelper>(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.androidContext(),
        scope.get(named("videoDurationExtractor")),
        scope.get(),
    )
}
