package com.fenriro.sdk.veui.domain.effects

/**
 * Where an editor music effect comes from: a picked track, a voice recording or the track the
 * camera recorded with. The names are stored in the session JSON.
 */
enum class MusicEffectType {
    TRACK,
    VOICE,
    CAMERA_TRACK
}
