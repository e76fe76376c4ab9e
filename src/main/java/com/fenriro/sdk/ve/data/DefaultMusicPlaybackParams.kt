package com.fenriro.sdk.ve.data

import com.fenriro.sdk.core.data.MusicPlaybackParams

/**
 * A track shorter than the video starts again, as the editor's music players loop their source.
 */
class DefaultMusicPlaybackParams : MusicPlaybackParams {
    override val shouldLoopPlayback: Boolean = true
}
