/*
 * Base for holders of a session of type T whose parameters are stored in a file that
 * SessionParamsProvider supplies.
 */
package com.fenriro.sdk.core.session

import com.fenriro.sdk.core.data.SessionParamsProvider

import java.io.File

/**
 * Provides a session or session data which can be restored
 */
abstract class SessionProvider<T>(
    private val sessionParamsProvider: SessionParamsProvider,
) {
    protected val sessionParamsFile: File
        get() = sessionParamsProvider.getSessionParamsFile()

    abstract val currentSession: T

    abstract fun clearSession()

    abstract fun updateCurrentSessionData()

    /**
     * Restoring a session is the same call as reloading the current session data.
     */
    fun restoreSession() = updateCurrentSessionData()
}
