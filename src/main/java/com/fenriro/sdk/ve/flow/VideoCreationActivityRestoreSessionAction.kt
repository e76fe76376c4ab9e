/*
 * Rebuilds the video creation screens from a saved stack of fragments. For the drafts entry point
 * the drafts screen is added to the back stack first, then each saved fragment is popped and
 * committed into the activity's container under its fixed tag with a back-stack entry, so the
 * element popped last is committed last. The container is shown only if a trimmer or editor was
 * restored, and pending transactions run at once.
 */
package com.fenriro.sdk.ve.flow

import com.fenriro.sdk.cameraui.ui.CameraFragment
import com.fenriro.sdk.core.ui.SdkBaseFragment
import com.fenriro.sdk.core.ui.ext.replaceFragment
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.isDrafts
import com.fenriro.sdk.veui.ui.editor.EditorFragment
import com.fenriro.sdk.veui.ui.trimmer.VideoTrimmerFragment
import java.util.Stack

internal class VideoCreationActivityRestoreSessionAction(
    private val sessionStack: Stack<SdkBaseFragment>,
    private val entryPoint: EntryPoint,
    private val activity: VideoCreationActivity,
) : () -> Unit {
    override fun invoke() {
        // Checked before the loop, which empties the stack; an empty stack adds no drafts entry.
        if (sessionStack.isNotEmpty() && entryPoint.isDrafts()) {
            activity.addDraftsToBackStackIfNeeded()
        }

        // Only trimmer and editor screens require the fragment container to be shown
        var fragmentReplaced = false
        while (sessionStack.isNotEmpty()) {
            // Fragments of any other type are popped and dropped without a transaction.
            when (val fragment = sessionStack.pop()) {
                is CameraFragment -> {
                    activity.supportFragmentManager.replaceFragment(
                        fragment,
                        "CameraFragment",
                        R.id.videoCreationFragmentContainer,
                        addToBackStack = true,
                    )
                }

                is VideoTrimmerFragment -> {
                    activity.supportFragmentManager.replaceFragment(
                        fragment,
                        "VideoTrimmerFragment",
                        R.id.videoCreationFragmentContainer,
                        addToBackStack = true,
                    )
                    fragmentReplaced = true
                }

                is EditorFragment -> {
                    activity.supportFragmentManager.replaceFragment(
                        fragment,
                        "EditorFragment",
                        R.id.videoCreationFragmentContainer,
                        addToBackStack = true,
                    )
                    fragmentReplaced = true
                }
            }
        }

        if (fragmentReplaced) {
            activity.showFragmentContainer()
        }

        // Runs the queued transactions right away, even when the stack was empty and nothing was
        // queued.
        activity.supportFragmentManager.executePendingTransactions()
    }
}
