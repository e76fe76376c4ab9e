package com.fenriro.sdk.core.ext

import android.view.View
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Executes specified code block if view is created and its lifecycle state is at least
 * specified [state].
 */
@MainThread
fun Fragment.whenStateAtLeast(state: Lifecycle.State, block: () -> Unit) {
    // The view is checked first because viewLifecycleOwner throws when the fragment has no view.
    if (view != null && viewLifecycleOwner.lifecycle.currentState.isAtLeast(state)) {
        block()
    }
}

/**
 * Executes specified code block if view lifecycle state is at least
 * specified [state].
 */
@MainThread
fun View.whenStateAtLeast(state: Lifecycle.State, block: () -> Unit) {
    val viewLifecycle = findViewTreeLifecycleOwner()
    // With no lifecycle owner attached, the block is skipped, not deferred.
    val isAtLeast = viewLifecycle?.lifecycle?.currentState?.isAtLeast(state) == true
    if (isAtLeast) {
        block()
    }
}
