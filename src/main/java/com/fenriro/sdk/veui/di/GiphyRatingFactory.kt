/*
 * Resolves the EditorConfig from the Koin scope and exposes only its giphyRating string as the
 * injected value.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GiphyRatingFactory : Function2<Scope, ParametersHolder, String> {
    override fun invoke(scope: Scope, params: ParametersHolder): String {
        return scope.get<EditorConfig>().giphyRating
    }
}
