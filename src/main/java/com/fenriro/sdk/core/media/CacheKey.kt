/*
 * Keys cached media by its Uri plus a video flag, compared by value.
 */
package com.fenriro.sdk.core.media

import android.net.Uri

data class CacheKey(
    val uri: Uri,
    val isForVideo: Boolean
)
