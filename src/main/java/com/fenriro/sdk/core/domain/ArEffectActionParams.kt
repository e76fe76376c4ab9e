package com.fenriro.sdk.core.domain

import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

/**
 * Represents set of possible params can be passed to actions with
 * ARFX effects. Not all actions support all params.
 */
sealed class ArEffectActionParams {

    /**
     * Default argument of every EffectPlayerActionDataProvider method; this class returns no calls
     * for it.
     */
    object Empty : ArEffectActionParams()

    /**
     * Wrapper for user chosen background image or video file.
     */
    data class BackgroundFile(val resource: SimpleGalleryResource) : ArEffectActionParams()
}
