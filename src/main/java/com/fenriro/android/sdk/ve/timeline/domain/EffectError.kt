package com.fenriro.android.sdk.ve.timeline.domain

/**
 * An error a timeline editor reports about an effect. Open for the editors' own errors
 * (MusicEffectError); the two shared cases are objects.
 */
abstract class EffectError {
    /**
     * The effect would be shorter than the editor's minimum duration.
     */
    object InvalidDurationError : EffectError()

    /**
     * No row of the timeline has room for the effect.
     */
    object NoSpaceError : EffectError()
}
