/*
 * Provides a full-screen wait overlay whose layout holds a blur view, an optional image and a note
 * text. It is clickable and focusable, so touches landing on it are consumed instead of reaching
 * views beneath. An image comes either from a Bitmap directly or from a Uri through an
 * ImageLoader, which must be set with setImageLoader beforehand. Setting the view to GONE drops
 * the shown bitmap.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ext.isNullOrEmpty
import com.fenriro.sdk.core.ui.R
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.widget.blur.BlurView

class WaitDialogView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {
    /**
     * Stays null until setImageLoader is called; without it the Uri path loads nothing but still
     * makes the image view visible.
     */
    private var imageLoader: ImageLoader? = null

    init {
        context.getLayoutInflater().inflate(R.layout.layout_wait_dialog, this)
        isClickable = true
        isFocusable = true
    }

    fun setImageLoader(loader: ImageLoader) {
        imageLoader = loader
    }

    fun setText(@StringRes resId: Int) {
        findViewById<TextView>(R.id.waitDialogNoteView).setText(resId)
    }

    /**
     * Shows dialog with image as blurred screen background
     */
    fun showBlurredImage(picture: Bitmap) {
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(picture)
        showBlurredImageView()
    }

    /**
     * Shows image as blurred screen background
     */
    fun showBlurredImage(uri: Uri) {
        // A null or empty Uri falls back to the blur alone, with the image view hidden.
        if (uri.isNullOrEmpty()) {
            showBlurredBackground()
        } else {
            imageLoader?.loadImage(
                findViewById<AppCompatImageView>(R.id.waitDialogImageView),
                uri,
                centerCrop = true
            )
            showBlurredImageView()
        }
    }

    /**
     * Shows blurred screen background
     */
    fun showBlurredBackground() {
        findViewById<BlurView>(R.id.waitDialogBlurView).isVisible = true
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).isVisible = false
    }

    /**
     * Only GONE clears the bitmap, releasing the view's reference to it; INVISIBLE keeps the
     * image.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            findViewById<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(null)
        }
        super.setVisibility(visibility)
    }

    /**
     * Shows the blur view and the image view together.
     */
    private fun showBlurredImageView() {
        findViewById<BlurView>(R.id.waitDialogBlurView).isVisible = true
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).isVisible = true
    }
}
