package com.fenriro.sdk.arcloud.data.source.remote

import com.fenriro.sdk.arcloud.ext.ArCloudNetworkUnavailableException

/** A request without network ends in the AR cloud's own "no network" error. */
class ArCloudNetworkExceptionProvider : NetworkExceptionProvider {
    /**
     * Throws the same shared exception object on every call.
     */
    override fun throwException(): Nothing {
        throw ArCloudNetworkUnavailableException
    }
}
