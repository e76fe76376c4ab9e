package com.fenriro.sdk.export.internal.exceptions

/**
 * The decoder failed: the export is retried once with the fallback decoder.
 */
class ExportDecodingException(cause: Throwable?) : Exception(cause)

/**
 * The encoder failed: the export is retried with the fallback codec configuration.
 */
class ExportEncodingException : Exception()

class ExportProcessException(message: String) : Exception(message)

class ExportStoppedException : Exception("Export is stopped")
