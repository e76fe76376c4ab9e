package com.fenriro.sdk.veui.ui.widget.timeline

/**
 * The user action that a timeline reports as started.
 */
enum class TimelineAction {
    SCALE,
    VIDEO_DRAG,
    EFFECT_DRAG
}
