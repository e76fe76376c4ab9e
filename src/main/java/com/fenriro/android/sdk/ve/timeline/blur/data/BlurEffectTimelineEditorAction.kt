package com.fenriro.android.sdk.ve.timeline.blur.data

import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_EDIT_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.ACTION_PROVIDE_CONTENT
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import kotlinx.parcelize.Parcelize

/**
 * The blur editor's actions: adding a circle or a square blur (category 1) and deleting the
 * selected one (category 2).
 */
sealed class BlurEffectTimelineEditorAction(
    @AttrRes iconAttrResId: Int,
    @StringRes nameResId: Int,
    category: Int,
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    @Parcelize
    class AddCircle : BlurEffectTimelineEditorAction(
        R.attr.blur_editor_icon_circle,
        R.string.action_add_circle_blur,
        ACTION_PROVIDE_CONTENT,
    )

    @Parcelize
    class AddSquare : BlurEffectTimelineEditorAction(
        R.attr.blur_editor_icon_square,
        R.string.action_add_square_blur,
        ACTION_PROVIDE_CONTENT,
    )

    @Parcelize
    class Delete : BlurEffectTimelineEditorAction(
        R.attr.blur_editor_icon_delete,
        R.string.action_delete,
        ACTION_EDIT_CONTENT,
    )
}
