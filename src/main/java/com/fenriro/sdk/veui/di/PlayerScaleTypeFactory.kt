/*
 * Koin factory that fixes the player scale type to PlayerScaleType.FIT_SCREEN_HEIGHT, ignoring
 * scope and parameters.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.playback.PlayerScaleType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PlayerScaleTypeFactory : (Scope, ParametersHolder) -> PlayerScaleType {

    override fun invoke(scope: Scope, parameters: ParametersHolder): PlayerScaleType =
        PlayerScaleType.FIT_SCREEN_HEIGHT
}
