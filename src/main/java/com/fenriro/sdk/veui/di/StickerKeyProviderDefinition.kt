/*
 * Creates StickerKeyProvider for Koin from the EditorConfig resolved in the same scope.
 * EditorConfig must therefore resolve before a StickerKeyProvider, and through it GiphyApiService,
 * can be built.
 */
package com.fenriro.sdk.veui.di

import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.stickers.StickerKeyProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("UNCHECKED_CAST")
internal object StickerKeyProviderDefinition :
    Function2<Scope, ParametersHolder, StickerKeyProvider> {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): StickerKeyProvider {
        return StickerKeyProvider(scope.get<EditorConfig>())
    }
}
