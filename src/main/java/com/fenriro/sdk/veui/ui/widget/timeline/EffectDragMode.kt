package com.fenriro.sdk.veui.ui.widget.timeline

import android.view.View
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView.DragMode

/**
 * What dragging this timeline view changes: the whole effect or one of its edges. Kept in the
 * view's tag; null until set.
 */
var View.effectDragMode: DragMode?
    get() = getTag(R.id.tag_effect_drag_mode) as? DragMode
    set(value) {
        setTag(R.id.tag_effect_drag_mode, value)
    }
