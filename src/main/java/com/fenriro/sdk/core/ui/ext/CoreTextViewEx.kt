/*
 * Applies a text appearance style resource to a TextView.
 */
package com.fenriro.sdk.core.ui.ext

import android.widget.TextView
import androidx.annotation.StyleRes

fun TextView.withTextAppearance(@StyleRes style: Int) {
    setTextAppearance(style)
}
