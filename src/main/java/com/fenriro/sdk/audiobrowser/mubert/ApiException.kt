package com.fenriro.sdk.audiobrowser.mubert

/**
 * An error that the Mubert server answers: its code and text.
 */
class ApiException(val code: Int, message: String) : Exception(message)
