package com.fenriro.sdk.core.ext

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * The drawable, or null for resource id 0 or an id that names no drawable.
 */
fun Context.getDrawableOrNull(@DrawableRes res: Int): Drawable? {
    if (res == 0) return null
    return try {
        ContextCompat.getDrawable(this, res)
    } catch (e: Resources.NotFoundException) {
        null
    }
}
