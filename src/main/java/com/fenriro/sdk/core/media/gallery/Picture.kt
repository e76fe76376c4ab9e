/*
 * A gallery resource with Empty's four properties but no defaults, so callers must pass every
 * value.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

internal data class Picture(
    override val sourceUri: Uri,
    override val displayName: String?,
    override val albumName: String,
    override val validationResultType: MediaValidationResultType?
) : SimpleGalleryResource() {
}
