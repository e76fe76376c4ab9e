/*
 * Callers pass one callback for each outcome: start over, reset, cancel and back.
 * canceledOnTouchOutside sets whether a tap outside the dialog dismisses it.
 */
package com.fenriro.sdk.cameraui.ui.alert

import androidx.fragment.app.FragmentManager

/**
 * Shows a [ResetAlertType] question.
 */
interface ResetDialogProvider {
    fun show(
        fragmentManager: FragmentManager,
        alertType: ResetAlertType,
        canceledOnTouchOutside: Boolean,
        doOnStartOver: () -> Unit,
        doOnReset: () -> Unit,
        doOnCancel: () -> Unit,
        doOnBack: () -> Unit
    )
}
