package com.fenriro.sdk.veui.ui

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
