/*
 * Data-class key: equal URI, flags and start time give equal keys.
 */
package com.fenriro.sdk.ve.processing

import android.net.Uri

private data class CacheKey (
    val uri: Uri,
    val isForVideo: Boolean,
    val isForStart: Boolean,
    val initialUs: Long
)
