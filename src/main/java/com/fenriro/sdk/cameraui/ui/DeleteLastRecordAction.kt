/*
 * Wraps CameraFragment.deleteLastRecord as a no-argument callback.
 */
package com.fenriro.sdk.cameraui.ui

internal class DeleteLastRecordAction(
    private val fragment: CameraFragment,
) : () -> Unit {

    override fun invoke() {
        fragment.deleteLastRecord()
    }
}
