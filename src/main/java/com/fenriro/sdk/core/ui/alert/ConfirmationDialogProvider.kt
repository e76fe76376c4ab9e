package com.fenriro.sdk.core.ui.alert

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.fenriro.sdk.core.domain.AlertType

import java.lang.ref.WeakReference

/**
 * Shows a confirmation alert for the alert type: positiveBlock and negativeBlock run on their
 * buttons, doOnBack on back.
 */
interface ConfirmationDialogProvider {
    fun show(
        context: WeakReference<Context>,
        fragmentManager: FragmentManager,
        alertType: AlertType,
        canceledOnTouchOutside: Boolean = true,
        positiveBlock: () -> Unit = {},
        negativeBlock: () -> Unit = {},
        doOnBack: () -> Unit = {}
    )
}
