package com.fenriro.sdk.core.data

/** The outcome of checking a media file that the user picked. */
enum class MediaValidationResultType {
    VALID_FILE,
    UNSUPPORTED_FORMAT,
    BROKEN_FILE,
    UNKNOWN
}

/** The outcome of checking an audio track. */
enum class TrackDataValidationResult {
    ACCEPTABLE,
    UNSUPPORTED_FORMAT,
    BROKEN_FILE,
    WRONG_PATH,
    NETWORK_URL,
    MIN_DURATION
}

/** What an audio track is used for: the music track, an effect, or both. */
enum class TrackType {
    TRACK,
    EFFECT,
    ALL
}

/** Which screen a session belongs to, and whether it is new or restored. */
enum class SessionType {
    CAMERA,
    EDITOR,
    TRIMMER,
    RESTORED_SESSION,
    NEW_SESSION
}
