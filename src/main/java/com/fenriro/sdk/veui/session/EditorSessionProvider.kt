/*
 * Keeps EditorSession in step with the session params file. Writes go to the file first through
 * SessionJsonSerializer, and the effects flow is then reloaded from that file, so the flow
 * reflects what was stored rather than what the caller passed. updateCurrentSessionData rereads
 * effects and drafts mode, and the init block runs it once after currentSession is built, since
 * Kotlin runs initializers in declaration order. Parent effects are read from a separate file into
 * a plain field and are never written back.
 */
package com.fenriro.sdk.veui.session

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.session.SessionProvider
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.isDrafts
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import java.io.File

class EditorSessionProvider(
    sessionParamsProvider: SessionParamsProvider,
) : SessionProvider<EditorSession>(sessionParamsProvider) {

    override val currentSession = EditorSession()

    init {
        updateCurrentSessionData()
    }

    override fun clearSession() {
        // Resets the file, not only the flow, so state later rebuilt from the file starts from
        // EMPTY_EFFECTS too.
        setAllEffects(EditorSession.EMPTY_EFFECTS)
        currentSession.parentEffects = null
        updateCurrentSessionData()
    }

    fun setAllEffects(effects: SessionJsonSerializer.SerializedEditorEffects) {
        SessionJsonSerializer.serializeEditorEffects(sessionParamsFile) { effects }
        updateEffects()
    }

    fun setMusicEffects(musicEffects: Iterable<SerializableMusicEffectParams>) {
        SessionJsonSerializer.serializeMusicEffects(sessionParamsFile, musicEffects)
        updateEffects()
    }

    fun getMusicEffects(): List<SerializableMusicEffectParams> =
        SessionJsonSerializer.deserializeMusicEffects(sessionParamsFile)

    fun updateParentEffects(parentSessionParamsFile: File) {
        currentSession.parentEffects = SessionJsonSerializer.deserializeEditorEffects(parentSessionParamsFile)
    }

    private fun updateEffects() {
        currentSession.effects.value = SessionJsonSerializer.deserializeEditorEffects(sessionParamsFile)
    }

    private fun updateMode() {
        currentSession.isDraftsMode.value = isDraftsMode()
    }

    private fun isDraftsMode(): Boolean {
        val entryPoint = EntryPoint.fromString(SessionJsonSerializer.deserializeEntryPoint(sessionParamsFile))
        return entryPoint.isDrafts()
    }

    override fun updateCurrentSessionData() {
        updateEffects()
        updateMode()
    }
}
