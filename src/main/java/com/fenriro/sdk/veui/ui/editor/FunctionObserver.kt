/*
 * Wraps a Kotlin function as an androidx Observer, passing each changed value, null included,
 * straight to it.
 */
package com.fenriro.sdk.veui.ui.editor

import androidx.lifecycle.Observer

internal class FunctionObserver<T : Any>(
    private val function: (T?) -> Unit
) : Observer<T> {
    override fun onChanged(value: T?) {
        function.invoke(value)
    }

}
