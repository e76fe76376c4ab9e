/*
 * Koin definition that builds an EditorAREffectHandler. The mask beauty setting comes from
 * CameraConfig, the AR effects repository from its provider, and both order providers from named
 * bindings.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.arcloud.data.source.ArEffectsRepositoryProvider
import com.fenriro.sdk.cameraui.data.CameraConfig
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object EditorAREffectHandlerFactory : Function2<Scope, ParametersHolder, EditorAREffectHandler> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorAREffectHandler {
        val cameraConfig = scope.get<CameraConfig>()

        // colorEffectTypeId is a fixed value rather than one read from the scope; context and
        // colorGenerator resolve by their parameter types.
        return EditorAREffectHandler(
            context = scope.get(),
            colorEffectTypeId = 1000,
            maskBeauty = cameraConfig.fenriroMaskBeauty,
            arEffectsRepository = scope.get<ArEffectsRepositoryProvider>().provide(),
            colorFilterOrderProvider = scope.get(named("colorFilterOrderProvider")),
            maskOrderProvider = scope.get(named("maskOrderProvider")),
            colorGenerator = scope.get()
        )
    }
}
