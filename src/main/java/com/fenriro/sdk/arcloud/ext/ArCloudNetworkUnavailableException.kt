package com.fenriro.sdk.arcloud.ext

import com.fenriro.sdk.core.exception.VideoEditorNetworkUnavailableException

/** A request to the AR cloud found no network. */
object ArCloudNetworkUnavailableException : VideoEditorNetworkUnavailableException()
