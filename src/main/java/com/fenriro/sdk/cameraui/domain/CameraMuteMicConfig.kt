package com.fenriro.sdk.cameraui.domain

/**
 * Whether the microphone starts muted: normally, with a picture-in-picture video, and while a
 * music track plays.
 */
data class CameraMuteMicConfig(
    val muteInNormalMode: Boolean = false,
    val muteInPipMode: Boolean = true,
    val muteWithAudioTrack: Boolean = true
)
