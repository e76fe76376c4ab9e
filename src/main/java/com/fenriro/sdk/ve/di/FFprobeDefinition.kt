/*
 * Creates the FFprobe wrapper from the Koin-registered Android context, in the same way as the
 * FFmpeg definition; parameters are ignored.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.processing.FFprobe
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FFprobeDefinition : (Scope, ParametersHolder) -> FFprobe {

    override fun invoke(scope: Scope, params: ParametersHolder): FFprobe =
        FFprobe(scope.androidContext())
}
