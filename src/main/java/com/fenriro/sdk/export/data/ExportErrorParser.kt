package com.fenriro.sdk.export.data

/**
 * Tells which [ExportError] a failed export shows.
 */
fun interface ExportErrorParser {
    fun parse(error: Throwable): ExportError
}
