/*
 * Exposes the last trimmer and editor sessions, either possibly null, their storage file, and
 * trimmer clearing.
 */
package com.fenriro.sdk.core.data

import java.io.File

interface LastSessionProvider {
    fun getLastTrimmerSession(): Session?

    fun getLastEditorSession(): Session?

    fun getSessionFile(): File

    fun clearTrimmerSession()
}
