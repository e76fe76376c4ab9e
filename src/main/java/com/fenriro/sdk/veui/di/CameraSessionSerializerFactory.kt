/*
 * Koin factory that supplies SessionSerializer as a CameraSessionSerializer, resolving
 * editorSessionHelper from the same scope, so that dependency must be registered or resolution
 * fails.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.veui.data.CameraSessionSerializer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CameraSessionSerializerFactory : (Scope, ParametersHolder) -> SessionSerializer {

    override fun invoke(scope: Scope, parameters: ParametersHolder): SessionSerializer =
        CameraSessionSerializer(editorSessionHelper = scope.get())
}
