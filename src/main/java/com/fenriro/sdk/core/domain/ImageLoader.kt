package com.fenriro.sdk.core.domain

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

/**
 * Service for image loading
 */
interface ImageLoader {

    /**
     * Load image in image view
     */
    fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        cornerRadiusPx: Int = 0,
        skipCache: Boolean = false,
        centerCrop: Boolean = false
    )

    /**
     * Load image in image view
     */
    fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        onResourceReady: (Drawable) -> Unit = {},
        onFailed: () -> Unit = {}
    )

    /**
     * Load sticker in image view
     */
    fun loadSticker(
        view: ImageView,
        uri: Uri,
        isHiRes: Boolean,
        width: Int,
        height: Int
    )

    /**
     * Load gif in image view
     */
    fun loadGif(
        view: ImageView,
        uri: Uri,
        onResourceReady: (Drawable) -> Unit
    )

    /**
     * Load image as [Bitmap] synchronously.
     */
    fun getImageBitmap(
        uri: Uri,
        skipCache: Boolean = false
    ): Bitmap
}
