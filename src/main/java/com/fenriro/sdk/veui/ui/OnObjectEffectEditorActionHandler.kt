package com.fenriro.sdk.veui.ui

import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import kotlin.reflect.KClass

/**
 * Implemented by the host activity: opens the object effect editor and the editors that add
 * text or sticker effects.
 */
interface OnObjectEffectEditorActionHandler {
    fun handleAddObjectEffect(type: KClass<out ObjectEffect>, effect: ObjectEffect?)
    fun handleOpenObjectEffectEditor(fragment: Fragment, tag: String)
}
