package com.fenriro.sdk.core.media

/**
 * Holds resources (GL objects, codecs, buffers) that must be freed with [release].
 */
interface ReleasableObject {
    fun release()
}
