package com.fenriro.sdk.playback

/**
 * The playback engine behind a [VideoPlayer]; the first constant is the default.
 */
enum class PlayerType {
    AV_PLAYER,
    EXO_PLAYER
}
