package com.fenriro.sdk.veui.ui

import com.fenriro.sdk.veui.R

/**
 * Playback state of the editor, trimmer and autocut previews.
 */
enum class PlayState {
    PLAYING,
    PAUSED,

    /**
     * Playing while a press-and-hold effect is being recorded.
     */
    PLAYING_ALONG_WITH_EFFECT,

    /**
     * Paused while the user drags the timeline.
     */
    USER_TRACKING_TIMELINE
}

/**
 * Theme attribute of the play button's icon in this state: pause while playing, play while
 * paused; null while the timeline is dragged, which keeps the current icon.
 */
val PlayState.iconAttrResId: Int?
    get() = when (this) {
        PlayState.PLAYING, PlayState.PLAYING_ALONG_WITH_EFFECT -> R.attr.trimmer_icon_pause
        PlayState.PAUSED -> R.attr.trimmer_icon_play
        PlayState.USER_TRACKING_TIMELINE -> null
    }
