/*
 * Contract for writing a draft to a file, optionally at a given destination, and reading a draft
 * back, with outcomes wrapped in Result.
 */
package com.fenriro.sdk.core.data

import java.io.File
import java.io.IOException

interface SessionExportManager {
    @Throws(IOException::class)
    fun export(draft: Draft, dest: File? = null): Result<File>

    @Throws(InterruptedException::class)
    fun import(file: File): Result<Draft>
}
