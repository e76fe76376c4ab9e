/*
 * Cache element that maps a GIF uri and frame index to a frame buffer, with eviction by uri.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import com.fenriro.sdk.core.CacheRegistry
import java.nio.ByteBuffer

interface GifFramesCache : CacheRegistry.Element<GifFramesCache.CacheKey, ByteBuffer> {

    fun evict(uri: Uri)

    data class CacheKey(val uri: Uri, val frameIndex: Int)
}
