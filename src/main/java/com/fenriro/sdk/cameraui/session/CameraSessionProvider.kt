/*
 * Supplies one CameraSession created at construction; the init call to updateCurrentSessionData
 * and clearSession both do nothing, so the session keeps its initial state.
 */
package com.fenriro.sdk.cameraui.session

import com.fenriro.sdk.core.data.SessionParamsProvider
import com.fenriro.sdk.core.session.SessionProvider

class CameraSessionProvider(
    sessionParamsProvider: SessionParamsProvider
) : SessionProvider<CameraSession>(sessionParamsProvider) {

    override val currentSession: CameraSession = CameraSession()

    init {
        updateCurrentSessionData()
    }

    override fun clearSession() = Unit

    override fun updateCurrentSessionData() {
    }
}
