package com.fenriro.android.sdk.ve.timeline.music

internal fun MusicEditorViewModel.startVoiceRecordingCoroutine() {
    // Caps recording at the remaining timeline, e.g. total 30000, start 12000 gives 18000 ms.
    val maxRecordingMs = totalDurationMs - startVoiceRecordPosition
    voiceRecorder.startRecording(maxRecordingMs) {
        stopApplyingVoiceRecording()
    }
}
