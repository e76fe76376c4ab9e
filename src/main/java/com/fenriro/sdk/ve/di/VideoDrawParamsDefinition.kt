/*
 * Supplies default VideoDrawParams built with the CenterInside scale type and the Black background
 * type; nothing is read from the scope or the parameters, and each call builds a new value.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.data.VideoBackgroundType
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VideoDrawParamsDefinition : (Scope, ParametersHolder) -> VideoDrawParams {

    override fun invoke(scope: Scope, params: ParametersHolder): VideoDrawParams =
        VideoDrawParams(
            VideoScaleType.CenterInside(
                VideoBackgroundType.Black
            )
        )
}
