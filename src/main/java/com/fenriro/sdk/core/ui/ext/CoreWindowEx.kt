package com.fenriro.sdk.core.ui.ext

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * Transparent window without a title, so the dialog's own layout draws its background. Must run
 * before the dialog's content is set.
 */
fun Window.setupAlertDialogWindow() {
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    requestFeature(Window.FEATURE_NO_TITLE)
}

/**
 * Sets the window width to the given percent of the display width, e.g. 80 of 1080 px gives 864.
 */
fun Window.setWidthPercent(percentage: Int) {
    val percentWidth = percentage.toFloat() / 100 * Resources.getSystem().displayMetrics.widthPixels
    setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Lets the content draw under transparent status and navigation bars.
 */
@Suppress("DEPRECATION")
fun Activity.makeSystemWindowsTransparent() {
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
}
