/*
 * Adapts LiveData for screens: one adapter unwraps Event values for an observer, and the other
 * forwards only non-null values into a NonNullMediatorLiveData.
 */
package com.fenriro.sdk.core.ui.ext

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fenriro.sdk.core.ui.Event

fun <T> LiveData<Event<T>>.observeEvent(
    owner: LifecycleOwner,
    onEventUnhandledContent: (T) -> Unit
) {
    // A null event is skipped, and only content that getContentIfNotHandled returns as non-null
    // reaches the callback.
    observe(owner, Observer { event ->
        event?.getContentIfNotHandled()?.let { value ->
            onEventUnhandledContent.invoke(value)
        }
    })
}

fun <T> LiveData<T>.nonNull(): NonNullMediatorLiveData<T> {
    val mediator = NonNullMediatorLiveData<T>()
    // Null emissions are ignored, so the mediator keeps its last non-null value and has none until
    // the source first emits non-null.
    mediator.addSource(this) {
        if (it != null) mediator.value = it
    }
    return mediator
}
