package com.fenriro.sdk.ve.flow

/**
 * Forwards to discardRestoreAction(), exactly as VideoCreationActivityDiscardRestoreAction does.
 */
internal class VideoCreationActivityDiscardRestoreAction2(
    private val receiver: VideoCreationActivity
) : () -> Unit {
    override fun invoke() {
        receiver.discardRestoreAction()
    }
}
