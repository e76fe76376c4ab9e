package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

/**
 * A background thumb and whether it is picked; an uncheckable one (the empty thumb) stays picked
 * when tapped again.
 */
data class CheckableSimpleGalleryResource(
    val data: SimpleGalleryResource,
    val checked: Boolean,
    val uncheckable: Boolean
)
