package com.fenriro.sdk.veui.ui.widget.timeline

/**
 * SINGLE shows the single effects line, MULTI the effects container with several lines.
 */
enum class TimelineMode {
    SINGLE,
    MULTI
}
