/*
 * Turns a playback failure from the player into a video playback error for the SDK. It picks the
 * error subtype from the ExoPlayer failure type and carries the error code name and a message.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import com.fenriro.sdk.playback.PlaybackError
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException

/**
 * Converts [PlaybackException] to [PlaybackError.Video] to show
 * meaningful error message
 */
internal fun PlaybackException.mapToPlaybackError(): PlaybackError.Video {
    return if (this is ExoPlaybackException) {
        // Each typed exception getter is read only in its own type branch, because ExoPlayer
        // throws if a getter is read for another type. Source, renderer and unexpected errors take
        // their cause's message.
        when (type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                PlaybackError.Video.Source(
                    codeName = errorCodeName,
                    msg = sourceException.message
                )
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                PlaybackError.Video.Renderer(
                    codeName = errorCodeName,
                    msg = rendererException.message
                )
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                PlaybackError.Video.Unexpected(
                    codeName = errorCodeName,
                    msg = unexpectedException.message
                )
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                PlaybackError.Video.Remote(
                    codeName = errorCodeName,
                    msg = message
                )
            }
            else -> {
                PlaybackError.Video.Other(
                    codeName = errorCodeName,
                    msg = message
                )
            }
        }
    } else {
        // Any exception that is not an ExoPlaybackException becomes Other with its own message.
        PlaybackError.Video.Other(errorCodeName, message)
    }
}
