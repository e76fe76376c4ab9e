package com.fenriro.sdk.veui.ui.sharing

import android.app.Activity

/**
 * Handles Back and Close on the sharing screen. Built with no dependencies; by default both leave
 * the screen by finishing the host activity. A host may bind a subclass to do otherwise.
 */
open class SharingActionHandler {

    open fun onBack(activity: Activity) {
        activity.finish()
    }

    open fun onClose(activity: Activity) {
        activity.finish()
    }
}
