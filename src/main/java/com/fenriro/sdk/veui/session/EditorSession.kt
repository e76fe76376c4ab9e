/*
 * Observable editor state: effects and drafts mode live in state flows that EditorSessionProvider
 * refills from the params file, with effects starting at EMPTY_EFFECTS.
 */
package com.fenriro.sdk.veui.session

import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableColorParams
import kotlinx.coroutines.flow.MutableStateFlow

class EditorSession {
    val effects: MutableStateFlow<SessionJsonSerializer.SerializedEditorEffects> =
        MutableStateFlow(EMPTY_EFFECTS)
    val isDraftsMode: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * A plain field, so changing it emits nothing to observers; clearSession resets it to null.
     */
    var parentEffects: SessionJsonSerializer.SerializedEditorEffects? = null

    companion object {
        val EMPTY_EFFECTS = SessionJsonSerializer.SerializedEditorEffects(
            SerializableColorParams(""),
            1f,
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }
}
