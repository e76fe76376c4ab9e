package com.fenriro.sdk.veui.data

import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

/**
 * Opens the editor of object effects (text, stickers, captions) from the editor screen.
 */
interface ObjectEffectEditorFeatureProvider {
    fun handleAction(
        from: WeakReference<Fragment>,
        effectType: KClass<out ObjectEffect>,
        effect: ObjectEffect?,
        videoRanges: VideoRangeList,
        isCaptions: Boolean
    )

    /** Whether the editor pauses playback while the object effect editor is open. */
    val requirePauseOnObjectEffectEditing: Boolean
}
