package com.fenriro.sdk.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import java.lang.ref.WeakReference

/**
 * Universal content requester from different features.
 * It can return [Result.RequestUi] when content cannot be accessed without showing UI.
 * Or it can return content immediately by using [Result.Content].
 */
interface ContentFeatureProvider<T : Any, V : Any> {
    /**
     * Initializes UI dependencies of the provider
     */
    fun init(hostComponent: WeakReference<V>) {}

    /**
     * Content means no UI is needed. For RequestUi, the caller starts the intent and passes the
     * outcome to handleResult.
     */
    fun requestContent(context: Context, extras: Bundle?): Result<T>

    /**
     * The host is held weakly so a pending result does not keep it alive. block may receive null.
     */
    fun handleResult(
        hostComponent: WeakReference<V>,
        intent: Intent?,
        block: (T?) -> Unit
    )

    sealed class Result<T> {
        data class Content<T>(val content: T) : Result<T>()
        // this intent should be used in startActivityForResult(...)
        data class RequestUi<T>(val intent: Intent) : Result<T>()
    }
}
