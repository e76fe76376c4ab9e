/*
 * Callable that forwards to the activity's discardRestoreAction when invoked.
 */
package com.fenriro.sdk.ve.flow

internal class VideoCreationActivityDiscardRestoreAction(
    private val receiver: VideoCreationActivity
) : () -> Unit {
    override fun invoke() {
        receiver.discardRestoreAction()
    }
}
