/*
 * Predicates on ObjectEffect: stickers match by uri and hi-res flag, and only text effects can
 * count as captions.
 */
package com.fenriro.sdk.veui.domain.effects

internal fun ObjectEffect.StickerEffect.sameHiRes(effect: ObjectEffect.StickerEffect) =
    this.uri == effect.uri && this.isHiRes == effect.isHiRes

internal fun ObjectEffect.isCaptionEffect(): Boolean {

    if (this is ObjectEffect.TextEffect){
        return this.isCaption || this.appearanceParams.isCaptionEffect
    }

    return false
}
