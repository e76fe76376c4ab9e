package com.fenriro.sdk.arcloud.data.source.remote

/**
 * Gives the exception that a request without network ends in.
 */
interface NetworkExceptionProvider {

    fun throwException(): Nothing
}
