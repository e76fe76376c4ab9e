/*
 * Koin definition that assembles a CameraAREffectHandler from scope dependencies. The mask assets
 * path and beauty setting come from CameraConfig, the AR effects repository from its provider, and
 * the dispatcher and both order providers from named bindings.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.android.sdk.camera.CameraSdkManagerProvider
import com.fenriro.sdk.arcloud.data.source.ArEffectsRepositoryProvider
import com.fenriro.sdk.cameraui.data.CameraAREffectHandler
import com.fenriro.sdk.cameraui.data.CameraConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object CameraAREffectHandlerFactory :
    Function2<Scope, ParametersHolder, CameraAREffectHandler> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraAREffectHandler {
        // CameraConfig is resolved once, so both mask fields come from the same instance.
        val cameraConfig = scope.get<CameraConfig>()

        // Each named lookup fails unless a binding with exactly that qualifier string exists in
        // the scope; the untyped get calls resolve by parameter type.
        return CameraAREffectHandler(
            context = scope.get(),
            sdkManagerProvider = scope.get<CameraSdkManagerProvider>(),
            maskEffectsAssetsPath = cameraConfig.fenriroMasksAssetsPath,
            maskBeauty = cameraConfig.fenriroMaskBeauty,
            arEffectsRepository = scope.get<ArEffectsRepositoryProvider>().provide(),
            ioDispatcher = scope.get(named("ioDispatcher")),
            colorFilterOrderProvider = scope.get(named("colorFilterOrderProvider")),
            maskOrderProvider = scope.get(named("maskOrderProvider")),
            effectPlayerActionDataManager = scope.get()
        )
    }
}
