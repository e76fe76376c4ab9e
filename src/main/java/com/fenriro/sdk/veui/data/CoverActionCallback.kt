package com.fenriro.sdk.veui.data

import android.net.Uri

/**
 * The host of the cover screen: told the chosen cover, a cancel, or that the gallery needs its
 * permissions.
 */
interface CoverActionCallback {
    fun onCoverNext(coverUri: Uri)
    fun onCoverCancel()
    fun onGalleryPermissionsRequest()
}
