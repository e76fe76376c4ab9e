/*
 * Creates a new MediaFileNameHelper on each call; it takes no dependencies from the scope and
 * ignores the parameters.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.core.media.MediaFileNameHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MediaFileNameHelperDefinition : (Scope, ParametersHolder) -> MediaFileNameHelper {

    override fun invoke(scope: Scope, params: ParametersHolder): MediaFileNameHelper =
        MediaFileNameHelper()
}
