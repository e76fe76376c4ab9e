/*
 * Finds a callback of a given type for a fragment, checking the parent fragment before the
 * context, and runs code only while the fragment is at least STARTED.
 */
package com.fenriro.sdk.core.ui.ext

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

inline fun <reified T> Fragment.getCallbackOrNull(): T? {
    return when {
        // A parent fragment that implements T wins even when the context implements it too.
        parentFragment is T -> parentFragment as T
        context is T -> context as T
        else -> {
            if (context == null) {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            } else {
                Log.wtf(javaClass.simpleName, "Can not get ${T::class.java.simpleName} callback")
            }
            null
        }
    }
}

fun Fragment.whenStarted(block: () -> Unit) {
    // When the state is below STARTED, the block is dropped, not deferred.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        block()
    }
}
