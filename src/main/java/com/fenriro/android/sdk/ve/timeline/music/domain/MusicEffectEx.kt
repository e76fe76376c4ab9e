/*
 * Converts an editor music effect to track data for its source window, with toMs = startOnSourceMs
 * + effectDurationMs, e.g. 2000 + 3000 = 5000.
 */
package com.fenriro.android.sdk.ve.timeline.music.domain

import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

internal fun EditorMusicEffect.getTrackData(): TrackData {
    return TrackData(
        id = uuid.uuid,
        title = sourceTitle,
        localUri = sourceUri,
        artist = sourceArtist,
        fromMs = startOnSourceMs,
        toMs = startOnSourceMs + effectDurationMs
    )
}
