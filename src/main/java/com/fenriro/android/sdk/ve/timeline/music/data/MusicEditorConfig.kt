/*
 * Mutable limits and counts for the music editor, each defaulted so callers override only some.
 */
package com.fenriro.android.sdk.ve.timeline.music.data

data class MusicEditorConfig(
    var minAudioDurationMs: Long = 100,
    var minVoiceRecordingMs: Long = 100,
    var musicTimelineCount: Int = 4,
    var maxTracks: Int = 10,
    var musicEditorVibrateActionDurationMs: Long = 2,
)
