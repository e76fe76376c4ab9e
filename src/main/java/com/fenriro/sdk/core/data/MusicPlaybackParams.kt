package com.fenriro.sdk.core.data

/**
 * How the music track plays under the video.
 */
interface MusicPlaybackParams {
    /** Whether a track shorter than the video starts again from its beginning. */
    val shouldLoopPlayback: Boolean
}
