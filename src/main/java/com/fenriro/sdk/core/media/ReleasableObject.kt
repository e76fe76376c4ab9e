package com.fenriro.sdk.core.media

/**
 * Holds resources (GL objects, codecs, descriptors) that must be freed by [release].
 */
interface ReleasableObject {
    fun release()
}
