package com.fenriro.sdk.playback

/**
 * How the video fits the surface: tall videos fill the surface height, or the whole video is
 * shown inside it.
 */
enum class PlayerScaleType {
    FIT_SCREEN_HEIGHT,
    CENTER_INSIDE
}
