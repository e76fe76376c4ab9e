/*
 * Defines the fixed set of actions shown in the object effect timeline editor, each pairing an
 * icon attribute, a name string and a category with the base action type. The subclasses carry no
 * state of their own, so everything that distinguishes them comes from their class and the
 * constructor arguments.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import kotlinx.parcelize.Parcelize

import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_EDIT_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_PROVIDE_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction

/**
 * Sealed, so code matching on an action can cover every subtype exhaustively.
 */
sealed class ObjectEffectTimelineEditorAction(
    @AttrRes iconAttrResId: Int,
    @StringRes nameResId: Int,
    category: Int,
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    @Parcelize
    class AddText : ObjectEffectTimelineEditorAction(
        R.attr.object_editor_icon_text,
        R.string.action_add_text_effect,
        ACTION_PROVIDE_CONTENT,
    )

    @Parcelize
    class AddSticker : ObjectEffectTimelineEditorAction(
        R.attr.object_editor_icon_sticker,
        R.string.action_add_sticker_effect,
        ACTION_PROVIDE_CONTENT,
    )

    /**
     * Edit and Delete use the edit category; the add and caption actions provide content.
     */
    @Parcelize
    class Edit : ObjectEffectTimelineEditorAction(
        R.attr.object_editor_icon_edit,
        R.string.action_edit,
        ACTION_EDIT_CONTENT,
    )

    @Parcelize
    class Delete : ObjectEffectTimelineEditorAction(
        R.attr.object_editor_icon_delete,
        R.string.action_delete,
        ACTION_EDIT_CONTENT
    )

    /**
     * Offered by the provider only for text effects with captions enabled and licensed.
     */
    @Parcelize
    class NewCaptions : ObjectEffectTimelineEditorAction(
        R.attr.object_editor_icon_recreate_captions,
        R.string.action_captions,
        ACTION_PROVIDE_CONTENT
    )
}
