/*
 * Turns trimmer results, delivered as one-shot events, into calls to overridable success, progress
 * and failure hooks. Each failure reason is first mapped to a user-facing message built from
 * string resources through a weakly held context. A subclass therefore receives a Failure whose
 * message may be null.
 */
package com.fenriro.sdk.veui.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.InvalidTrimmerDurationException
import com.fenriro.sdk.veui.data.NoSpaceLeftException
import com.fenriro.sdk.veui.data.StoppedTrimmerTaskException
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerViewModel
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal open class TrimmerResultObserver(
    context: Context,
    private val minVideoDurationMs: Long,
    private val maxVideoDurationMs: Long,
) : Observer<Event<out VideoTrimmerViewModel.TrimmerResult>> {

    /**
     * Held weakly so the observer does not keep the context alive; once the context is collected,
     * every message lookup yields null.
     */
    private val contextWrapper = WeakReference(context)

    override fun onChanged(result: Event<out VideoTrimmerViewModel.TrimmerResult>) {
        when (val event = result?.getContentIfNotHandled()) {
            is VideoTrimmerViewModel.TrimmerResult.Success ->
                doOnSuccess(event)
            is VideoTrimmerViewModel.TrimmerResult.Progress ->
                doOnProgress()
            is VideoTrimmerViewModel.TrimmerResult.Failure ->
                doOnFailure(parseFailureException(event.reason))
            // Reached when the event yields no content; then no hook is called and only a warning
            // is logged.
            null ->
                Log.w(TAG, "Unhandled state - null")
        }
    }

    open fun doOnSuccess(success: VideoTrimmerViewModel.TrimmerResult.Success) {}
    open fun doOnProgress() {}
    open fun doOnFailure(failure: Failure) {}

    /**
     * Checks the exception type in order; a null or unrecognised reason falls through to the
     * internal error message.
     */
    private fun parseFailureException(exception: Exception? = null): Failure =
        when {
            exception is NoSpaceLeftException ->
                Failure(contextWrapper.get()?.getString(R.string.err_no_space_left))
            // The limits are shown in whole seconds, truncated, so a minimum of 3500 ms appears as
            // 3.
            exception is InvalidTrimmerDurationException ->
                Failure(
                    contextWrapper.get()?.getString(
                        R.string.err_trimmer_invalid_duration,
                        TimeUnit.MILLISECONDS.toSeconds(minVideoDurationMs),
                        TimeUnit.MILLISECONDS.toSeconds(maxVideoDurationMs)
                    )
                )
            // A stopped task gives a Failure with no message, the same shape as a lookup after the
            // context is gone.
            exception is StoppedTrimmerTaskException ->
                Failure(null)
            else ->
                Failure(contextWrapper.get()?.getString(R.string.err_trimmer_internal))
        }

    data class Failure(val message: String?)

    companion object {
        private const val TAG = "TrimmerResultObserver"
    }
}
