/*
 * Lists the states that a video player can report.
 */
package com.fenriro.sdk.playback

enum class PlayerState {
    IDLE,
    LOADING,
    PLAYING,
    FINISHED,
    READY,
    BUFFERING,
    ENDED
}
