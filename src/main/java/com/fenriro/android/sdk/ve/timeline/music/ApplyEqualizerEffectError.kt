package com.fenriro.android.sdk.ve.timeline.music

import com.fenriro.android.sdk.ve.timeline.music.domain.MusicEffectError
import com.fenriro.sdk.core.ui.Event

internal fun MusicEditorViewModel.notifyVoiceEffectError() {
    // Assigns value directly, so this must be called on the main thread.
    baseEffectError.value = Event(MusicEffectError.VoiceEffectError)
}
