package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

/**
 * A picture or video of the device's gallery, or none.
 */
sealed class SimpleGalleryResource {
    abstract val sourceUri: Uri
    abstract val displayName: String?
    abstract val albumName: String
    abstract val validationResultType: MediaValidationResultType?
}
