/*
 * Gives editor view models two helpers that start coroutines in viewModelScope, so the work they
 * start is cancelled when the view model is cleared.
 */
package com.fenriro.sdk.veui.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class EditorBaseViewModel : ViewModel() {

    protected fun launchCoroutine(
        context: CoroutineContext = EmptyCoroutineContext,
        body: suspend CoroutineScope.() -> Unit
    ): Job =
        viewModelScope.launch(context, block = body)

    /**
     * Unlike launchCoroutine, this always runs on CoroutineDispatcherProvider.IO and returns a
     * Deferred that the caller awaits for the result.
     */
    protected fun <T> async(body: suspend CoroutineScope.() -> T): Deferred<T> =
        viewModelScope.async(CoroutineDispatcherProvider.IO, block = body)

}
