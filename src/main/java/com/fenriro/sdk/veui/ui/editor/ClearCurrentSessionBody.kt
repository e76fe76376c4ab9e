package com.fenriro.sdk.veui.ui.editor

import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

internal fun EditorViewModel.clearCurrentSessionBody() {
    // Turned off before effects are reset below.
    effectsSerializationEnabled = false
    if (containEffects()) {
        resetEffects()
    }

    // Preserve camera audio track in session
    val cameraAudioEffects: List<SerializableMusicEffectParams> = sessionProvider
        .musicEffects
        .filter { it.type == MusicEffectType.CAMERA_TRACK }

    // In drafts mode the editor session stored by sessionHelper is kept.
    if (!isDraftsMode) {
        sessionHelper.clearEditorSession()
    }
    sessionProvider.clearSession()

    // Only the camera tracks read before clearSession are put back as music effects.
    sessionProvider.musicEffects = cameraAudioEffects
}
