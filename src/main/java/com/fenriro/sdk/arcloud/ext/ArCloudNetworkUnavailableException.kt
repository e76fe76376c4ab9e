package com.fenriro.sdk.arcloud.ext

import java.io.IOException

/** A request to the AR cloud found no network. */
object ArCloudNetworkUnavailableException : IOException("Network is unavailable")
