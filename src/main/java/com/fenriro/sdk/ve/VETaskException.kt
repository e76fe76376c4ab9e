package com.fenriro.sdk.ve

/**
 * A media task that failed or was canceled.
 */
class VETaskException(message: String?, cause: Throwable?) : Exception(message, cause)
