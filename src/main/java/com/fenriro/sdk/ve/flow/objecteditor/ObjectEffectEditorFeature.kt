/*
 * Opens the object effect editor by building an ObjectEffectEditorFragment for the given effect,
 * effect type and ranges. The fragment is handed to the hosting activity, which must implement
 * OnObjectEffectEditorActionHandler to show it.
 */
package com.fenriro.sdk.ve.flow.objecteditor

import androidx.fragment.app.Fragment
import com.fenriro.android.sdk.ve.timeline.`object`.ObjectEffectEditorFragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.ObjectEffectEditorFeatureProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ui.OnObjectEffectEditorActionHandler
import java.lang.ref.WeakReference
import kotlin.reflect.KClass

class ObjectEffectEditorFeature : ObjectEffectEditorFeatureProvider {
    override fun handleAction(
        from: WeakReference<Fragment>,
        effectType: KClass<out ObjectEffect>,
        effect: ObjectEffect?,
        videoRanges: VideoRangeList,
        isCaptions: Boolean
    ) {
        // Does nothing when the fragment reference is cleared or the activity lacks the handler;
        // requireActivity throws if the fragment is not attached.
        val activityDelegate = from.get()?.requireActivity() as? OnObjectEffectEditorActionHandler
        activityDelegate?.handleOpenObjectEffectEditor(
            ObjectEffectEditorFragment.newInstance(videoRanges, effect, effectType, isCaptions),
            "ObjectEffectEditorFragment"
        )
    }

    /**
     * Always true, so callers are told that editing object effects needs a pause.
     */
    override val requirePauseOnObjectEffectEditing: Boolean
        get() = true
}
