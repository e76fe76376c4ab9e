/*
 * Wraps postDelayed so that the lambda comes last and can trail.
 */
package com.fenriro.sdk.core.ui.ext

import android.os.Handler

fun Handler.postAfter(delayMs: Long, action: () -> Unit) {
    postDelayed(action, delayMs)
}
