/*
 * Checks how mapToPlaybackError turns player exceptions into PlaybackError values. Both kinds
 * carry the name of the error code. A source error carries its cause's message, and any other
 * error carries its own message.
 */
package com.fenriro.sdk.playback.internal.exoplayer

import com.fenriro.sdk.playback.PlaybackError
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ExoPlayerExtTest {

    @Test
    fun sourceErrorsKeepTheirCauseAndOthersTheirMessage() {
        // createForSource keeps the IOException as the cause, so the expected Source value holds
        // "no file" rather than the exception's own message.
        val source = ExoPlaybackException.createForSource(
            IOException("no file"), PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        )
        assertEquals(
            PlaybackError.Video.Source("ERROR_CODE_IO_FILE_NOT_FOUND", "no file"),
            source.mapToPlaybackError()
        )

        // A plain PlaybackException with a null cause maps to Other, keeping its own message
        // "timeout".
        val other = PlaybackException("timeout", null, PlaybackException.ERROR_CODE_TIMEOUT)
        assertEquals(PlaybackError.Video.Other("ERROR_CODE_TIMEOUT", "timeout"), other.mapToPlaybackError())
    }
}
