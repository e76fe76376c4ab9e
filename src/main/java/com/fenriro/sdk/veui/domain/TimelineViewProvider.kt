package com.fenriro.sdk.veui.domain

import android.content.Context
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.fenriro.sdk.veui.domain.effects.TimedEffect

/**
 * Makes the view that stands for a timed effect on a timeline, [timeMsPerPixel] milliseconds to a
 * pixel, and keeps it up to date.
 */
interface TimelineViewProvider {
    fun provideView(context: Context, info: TimedEffect, timeMsPerPixel: Double): View

    fun updateViewIfNeeded(view: View, newEffect: TimedEffect, previousEffect: TimedEffect, timeMsPerPixel: Double)

    @ColorInt
    fun provideBackgroundColor(view: View, alpha: Int): Int

    @DrawableRes
    fun provideBackgroundOutlineResource(view: View): Int
}
