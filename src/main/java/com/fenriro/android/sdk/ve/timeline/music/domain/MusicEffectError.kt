/*
 * Closed set of singleton music effect errors extending the shared effect error type, so a when
 * over them can be exhaustive.
 */
package com.fenriro.android.sdk.ve.timeline.music.domain

import com.fenriro.android.sdk.ve.timeline.domain.EffectError

internal sealed class MusicEffectError : EffectError() {
    object VoiceEffectError : MusicEffectError()
    object VoiceRecordingError : MusicEffectError()
    object SourceFileError : MusicEffectError()
    object InvalidVoiceRecordingDurationError : MusicEffectError()
    object TrackLimitReachedError : MusicEffectError()
}
