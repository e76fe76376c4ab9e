/*
 * Builds the Giphy-backed StickerLoader from the Koin scope. It takes the sticker API from
 * GiphyApiService and the rating from the String bound under the qualifier giphyRating, so both
 * bindings must be resolvable.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.stickers.GiphyApiService
import com.fenriro.sdk.veui.data.stickers.GiphyStickerLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object GiphyStickerLoaderFactory : Function2<Scope, ParametersHolder, StickerLoader> {
    override fun invoke(scope: Scope, params: ParametersHolder) = GiphyStickerLoader(
        giphyStickerApi = scope.get<GiphyApiService>().giphyStickerApi,
        rating = scope.get<String>(named("giphyRating")),
    )
}
