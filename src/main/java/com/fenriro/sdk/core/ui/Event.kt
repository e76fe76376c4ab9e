package com.fenriro.sdk.core.ui

import androidx.lifecycle.MutableLiveData

/**
 * One-shot wrapper for data exposed through LiveData: the content is handed out once by
 * getContentIfNotHandled, while peekContent always returns it.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /**
     * Returns the content and marks it handled, or null when it was handled before.
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content

    /**
     * Marks the content handled without reading it, so no observer receives it later.
     */
    fun decline() {
        hasBeenHandled = true
    }
}

fun MutableLiveData<Event<Unit>>.postEmptyEvent() {
    postValue(Event(Unit))
}
