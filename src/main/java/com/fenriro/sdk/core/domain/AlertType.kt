package com.fenriro.sdk.core.domain

import androidx.annotation.AttrRes
import androidx.annotation.StringRes

/**
 * Texts and icon of a confirmation alert. iconResId is a theme attribute that names the drawable.
 */
interface AlertType {
    @get:StringRes
    val messageResId: Int

    @get:StringRes
    val descriptionResId: Int

    @get:AttrRes
    val iconResId: Int

    @get:StringRes
    val positiveTextResId: Int

    @get:StringRes
    val negativeTextResId: Int
}
