/*
 * Mirrors the trimmer's session params file into VideoTrimmerSession's flows for aspect settings,
 * transitions and drafts mode. Each read falls back when the file gives null: to the aspects
 * provider's default aspect, or to an empty transition list. setAspectSettings stores the value
 * first and then reloads the aspect flow from the file, and clearSession goes through it with
 * null.
 */
package com.fenriro.sdk.veui.session

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.session.SessionProvider
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.isDrafts
import com.fenriro.sdk.veui.data.SessionJsonSerializer

class VideoTrimmerSessionProvider(
    sessionParamsProvider: SessionParamsProvider,
    private val aspectsProvider: AspectsProvider,
) : SessionProvider<VideoTrimmerSession>(sessionParamsProvider) {

    /**
     * Starts on the default aspect; the init block then rereads the file, which may replace it.
     */
    override val currentSession = VideoTrimmerSession(aspectsProvider.provide().default)

    init {
        updateCurrentSessionData()
    }

    override fun clearSession() {
        setAspectSettings(null)
    }

    fun setAspectSettings(
        aspect: AspectSettings?,
    ) {
        SessionJsonSerializer.serialize(sessionParamsFile, aspect)
        updateAspectSettings()
    }

    override fun updateCurrentSessionData() {
        updateAspectSettings()
        updateTransitions()
        updateMode()
    }

    private fun updateAspectSettings() {
        currentSession.aspect.value =
            SessionJsonSerializer.deserializeAspect(sessionParamsFile) ?: aspectsProvider.provide().default
    }

    private fun updateTransitions() {
        currentSession.transitions.value =
            SessionJsonSerializer.deserializeTrimmerSession(sessionParamsFile)?.transitions ?: emptyList()
    }

    private fun updateMode() {
        currentSession.isDraftsMode.value = isDraftsMode()
    }

    private fun isDraftsMode(): Boolean {
        val entryPoint = EntryPoint.fromString(SessionJsonSerializer.deserializeEntryPoint(sessionParamsFile))
        return entryPoint.isDrafts()
    }
}
