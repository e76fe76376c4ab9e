package com.fenriro.sdk.veui.ui.interaction

import android.os.Parcelable
import androidx.annotation.ColorRes
import kotlinx.parcelize.Parcelize

/**
 * The background of an interaction on video: a two-colour gradient or one colour.
 */
sealed class Background : Parcelable {
    @Parcelize
    data class Gradient(@ColorRes val startColorResId: Int, @ColorRes val endColorResId: Int) : Background()

    @Parcelize
    data class Solid(@ColorRes val colorResId: Int) : Background()
}
