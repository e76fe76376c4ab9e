/*
 * Declares the store of the editor's applied effects: typed timed effects that are looked up and
 * changed by UUID, music effects that are removed by ParcelUuid, and the video volume, along with
 * change listeners. containsEditorEffects is the only member with a body here.
 */
package com.fenriro.sdk.veui.domain

import android.os.ParcelUuid
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.music.MusicEffect
import java.util.Stack
import java.util.UUID

interface EffectsRepository {

    val effects: Effects

    fun visualEffects(): Stack<TypedTimedEffect<*>>
    fun maskEffects(): Stack<TypedTimedEffect<*>>
    fun objectEffects(): Stack<TypedTimedEffect<*>>
    fun timeEffects(): Stack<TypedTimedEffect<*>>

    fun addEffectsCallback(callback: (Effects) -> Unit)
    fun removeEffectsCallback(callback: (Effects) -> Unit)

    fun containsTextEffect(): Boolean
    fun containsBlurEffect(): Boolean

    fun containsColorEffect(): Boolean
    fun containsVisualEffect(): Boolean
    fun containsMaskEffect(): Boolean
    fun containsObjectEffect(): Boolean
    fun containsStickerEffect(): Boolean
    fun containsTimeEffect(): Boolean

    fun containsCaptionsEffect(): Boolean
    fun removeLut(): Boolean

    /**
     * True when any of the color, time, visual, object or mask checks is true; the text, blur,
     * sticker and captions checks are not part of it.
     */
    fun containsEditorEffects(): Boolean = containsColorEffect() || containsTimeEffect() || containsVisualEffect() || containsObjectEffect() || containsMaskEffect()

    fun addEffect(effect: TypedTimedEffect<*>)
    fun addEffects(effects: List<TypedTimedEffect<*>>)
    fun findEffect(uuid: UUID): TypedTimedEffect<*>?
    fun removeEffect(uuid: UUID): Boolean
    fun updateEffect(effect: TypedTimedEffect<*>): Boolean

    /**
     * Unlike the typed effects, music effects are exposed as a settable list with their own
     * callbacks.
     */
    var musicEffects: List<MusicEffect>

    var videoVolume: Float

    fun videoVolumeHasChanged(): Boolean

    fun addMusicEffectsCallback(callback: (List<MusicEffect>) -> Unit)

    fun removeMusicEffectsCallback(callback: (List<MusicEffect>) -> Unit)

    fun removeMusicEffect(uuid: ParcelUuid): Boolean

    fun addMusicEffect(effect: MusicEffect)
    fun reset()

}
