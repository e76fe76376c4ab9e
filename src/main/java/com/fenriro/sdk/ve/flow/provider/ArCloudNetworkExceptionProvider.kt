package com.fenriro.sdk.ve.flow.provider

import com.fenriro.sdk.arcloud.data.source.remote.NetworkExceptionProvider
import com.fenriro.sdk.arcloud.ext.ArCloudNetworkUnavailableException

/** A request without network ends in the AR cloud's own "no network" error. */
class ArCloudNetworkExceptionProvider : NetworkExceptionProvider {
    override fun throwException(): Nothing = throw ArCloudNetworkUnavailableException
}
