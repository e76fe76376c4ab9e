/*
 * Returns a factory lambda that builds TextOnMaskHandlerImpl as the TextOnMaskHandler
 * implementation.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.TextOnMaskHandlerImpl
import com.fenriro.sdk.core.data.TextOnMaskHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The camera config and the camera AR effect handler are both resolved by type, so each needs a
 * binding in the scope.
 */
@Suppress("FunctionName")
internal fun TextOnMaskHandlerFactory(): (Scope, ParametersHolder) -> TextOnMaskHandler =
    { scope: Scope, _: ParametersHolder ->
        TextOnMaskHandlerImpl(
            cameraConfig = scope.get(),
            cameraAREffectHandler = scope.get(),
        )
    }
