package com.fenriro.sdk.veui.ui.trimmer

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.core.data.ViewProvider

/**
 * Gives the view shown over a thumbnail while it loads: a looping Lottie animation view.
 */
internal class LottieThumbLoadingViewProvider : ViewProvider {
    override fun provideView(context: Context): View =
        LottieAnimationView(context).apply {
            repeatCount = LottieDrawable.INFINITE
        }
}
