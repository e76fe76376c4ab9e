/*
 * Creates the FFmpeg wrapper from the Android context registered with Koin, so resolution fails if
 * no Android context was supplied.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.processing.FFmpeg
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FFmpegDefinition : (Scope, ParametersHolder) -> FFmpeg {

    override fun invoke(scope: Scope, params: ParametersHolder): FFmpeg =
        FFmpeg(scope.androidContext())
}
