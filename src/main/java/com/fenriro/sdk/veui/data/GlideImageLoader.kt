/*
 * Each view method builds a Glide request from the RequestManager lambda, adds options from the
 * shared options builder and loads into the ImageView; getImageBitmap instead blocks on
 * submit().get() for a bitmap. The three constructors differ only in which Glide.with and which
 * context they use. The lambdas run on each call, so a fragment's requireContext is evaluated at
 * request time. The listener callbacks return false, so Glide still sets the resource or the error
 * drawable on the view after calling them.
 */
package com.fenriro.sdk.veui.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.fenriro.sdk.core.domain.ImageLoader

/**
 * [ImageLoader] over Glide, its requests tied to the lifecycle of the fragment, view or context
 * that it is made for.
 */
class GlideImageLoader private constructor(
    private val requestManager: () -> RequestManager,
    private val context: () -> Context
) : ImageLoader {

    /**
     * requireContext throws if the fragment is not attached when getImageBitmap runs.
     */
    constructor(source: Fragment) : this({ Glide.with(source) }, { source.requireContext() })

    constructor(viewSource: View) : this({ Glide.with(viewSource) }, { viewSource.context })

    constructor(contextSource: Context) : this({ Glide.with(contextSource) }, { contextSource })

    override fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        cornerRadiusPx: Int,
        skipCache: Boolean,
        centerCrop: Boolean
    ) {
        requestManager().load(uri)
            .apply(options(placeholderRes, errorPlaceholderRes, isCircle, cornerRadiusPx, skipCache, centerCrop))
            .into(view)
    }

    override fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        onResourceReady: (Drawable) -> Unit,
        onFailed: () -> Unit
    ) {
        // A thumbnail is always center-cropped, never rounded, and uses the caches.
        requestManager().load(uri)
            .apply(options(placeholderRes, errorPlaceholderRes, isCircle, 0, false, true))
            .listener(listener(onResourceReady, onFailed))
            .into(view)
    }

    override fun loadSticker(view: ImageView, uri: Uri, isHiRes: Boolean, width: Int, height: Int) {
        // A low-resolution sticker is a still preview; the high-resolution one plays as a GIF.
        val request: RequestBuilder<*> = if (isHiRes) requestManager().asGif().load(uri) else requestManager().load(uri)
        // override fixes the decode size in pixels instead of taking it from the view.
        request.override(width, height).into(view)
    }

    override fun loadGif(view: ImageView, uri: Uri, onResourceReady: (Drawable) -> Unit) {
        // Failures reach no caller here, since onFailed is a no-op.
        requestManager().asGif().load(uri)
            .listener(listener<com.bumptech.glide.load.resource.gif.GifDrawable>(onResourceReady, {}))
            .into(view)
    }

    /**
     * Blocks the caller until the bitmap is decoded, and Glide rejects this on the main thread; a
     * failed load is thrown from get(). The request goes through Glide.with(context()), not
     * through the lifecycle-bound RequestManager.
     */
    override fun getImageBitmap(uri: Uri, skipCache: Boolean): Bitmap =
        Glide.with(context()).asBitmap().load(uri)
            .apply(options(null, null, false, 0, skipCache, false))
            .submit()
            .get()

    private fun options(
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        cornerRadiusPx: Int,
        skipCache: Boolean,
        centerCrop: Boolean
    ): RequestOptions = RequestOptions().apply {
        placeholderRes?.let { placeholder(it) }
        errorPlaceholderRes?.let { error(it) }
        // transform() replaces earlier transformations, so circleCrop overrides centerCrop, and
        // CenterCrop is given again alongside RoundedCorners to keep both.
        if (centerCrop) centerCrop()
        when {
            isCircle -> circleCrop()
            cornerRadiusPx > 0 -> if (centerCrop) transform(CenterCrop(), RoundedCorners(cornerRadiusPx)) else transform(RoundedCorners(cornerRadiusPx))
        }
        // Both the memory and disk caches are bypassed, so the image is read from its source
        // again.
        if (skipCache) {
            skipMemoryCache(true)
            diskCacheStrategy(DiskCacheStrategy.NONE)
        }
    }

    private fun <T : Drawable> listener(onReady: (Drawable) -> Unit, onFailed: () -> Unit) = object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
            onFailed()
            // Returning false lets Glide go on to show the error placeholder, or the resource
            // below.
            return false
        }

        override fun onResourceReady(resource: T, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            onReady(resource)
            return false
        }
    }
}
