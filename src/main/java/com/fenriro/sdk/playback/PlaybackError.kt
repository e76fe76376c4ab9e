/*
 * Models playback failures as a sealed hierarchy, so a when expression over it must cover video
 * failures, effect failures keyed by UUID, and the data-less Init case.
 */
package com.fenriro.sdk.playback

import java.util.UUID

sealed class PlaybackError {
    sealed class Video: PlaybackError() {
        /**
         * Each Video subtype sets this through its constructor.
         */
        abstract val codeName: String

        data class Source(override val codeName: String, val msg: String?): Video()
        data class Remote(override val codeName: String, val msg: String?): Video()
        data class Renderer(override val codeName: String, val msg: String?): Video()
        data class Unexpected(override val codeName: String, val msg: String?): Video()
        data class Other(override val codeName: String, val msg: String?): Video()
    }

    data class Effects(val effectId: UUID, val msg: String?): PlaybackError()

    object Init: PlaybackError()
}
