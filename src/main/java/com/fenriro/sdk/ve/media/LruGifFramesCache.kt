package com.fenriro.sdk.ve.media

import android.net.Uri
import com.fenriro.sdk.core.CacheRegistry

/**
 * The GIF frames cache, registered with the CacheRegistry so that it is cleared with the others.
 */
internal class LruGifFramesCache : GifFramesCache {

    private val frames = HashMap<GifFramesCache.CacheKey, java.nio.ByteBuffer>()

    init {
        CacheRegistry.register(this)
    }

    override fun evict(uri: Uri) = synchronized(frames) {
        frames.keys.removeAll { it.uri == uri }
        Unit
    }

    override fun clear() = synchronized(frames) { frames.clear() }
}
