package com.fenriro.sdk.core.data

import java.io.File
import java.io.IOException

interface SessionExportManager {
    /**
     * Both methods return Any?, so callers must cast the result themselves.
     */
    @Throws(IOException::class)
    fun export_gIAlu_s(draft: Draft, dest: File? = null): Any?

    @Throws(InterruptedException::class)
    fun import_IoAF18A(file: File): Any?
}
