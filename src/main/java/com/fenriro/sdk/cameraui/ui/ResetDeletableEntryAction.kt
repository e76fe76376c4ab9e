/*
 * Clears the deletable entry on the fragment's CameraOverlayView; view!! throws when the fragment
 * has no view, so invoke only while that view exists.
 */
package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView

internal class ResetDeletableEntryAction(
    private val fragment: CameraFragment,
) : () -> Unit {

    override fun invoke() {
        fragment.view!!.findViewById<CameraOverlayView>(R.id.cameraOverlayView).resetDeletableEntry()
    }

}
