package com.fenriro.sdk.core.exception

import java.io.IOException

/** A request to a server found no network. */
open class VideoEditorNetworkUnavailableException : IOException("Network is unavailable")
