package com.fenriro.sdk.core.data

import android.net.Uri
import com.fenriro.sdk.core.domain.OpenGalleryMode

/**
 * Takes the media that the user picked in a gallery opened in [OpenGalleryMode].
 */
interface OnGalleryResultHandler {
    fun handleGalleryResult(mode: OpenGalleryMode, uris: List<Uri>)
}

/**
 * Takes the draft that the user picked on the drafts screen.
 */
interface OnDraftResultHandler {
    fun handleCurrentDraftChanged(selectedDraft: Draft)
}
