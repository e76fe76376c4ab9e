package com.fenriro.sdk.core.data

import android.content.Context
import android.view.View

/**
 * Builds a view that a screen puts into its layout.
 */
interface ViewProvider {
    fun provideView(context: Context): View
}
