package com.fenriro.sdk.core.domain

import android.app.Activity
import android.net.Uri

/**
 * Decides whether the flow moves on to the trimmer with the chosen media. The host may override
 * it to stop the flow or to take the media elsewhere; by default the flow always moves on.
 */
open class MediaNavigationProcessor {
    open fun process(activity: Activity, mediaList: List<Uri>): Boolean = true
}
