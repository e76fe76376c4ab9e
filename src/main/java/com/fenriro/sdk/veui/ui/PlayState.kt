package com.fenriro.sdk.veui.ui

/**
 * What the editor's preview is doing.
 */
enum class PlayState {
    PLAYING,
    PAUSED,
    /** Playing while the user holds an effect tile, recording the effect. */
    PLAYING_ALONG_WITH_EFFECT,
    /** Paused while the user drags the timeline. */
    USER_TRACKING_TIMELINE
}
