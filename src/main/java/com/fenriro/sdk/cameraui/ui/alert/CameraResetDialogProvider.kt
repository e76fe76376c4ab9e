/*
 * Resolves a ResetAlertType's ids into strings with the stored context, builds a
 * CameraResetDialogFragment from them, hands it the four callbacks and shows it under its TAG.
 */
package com.fenriro.sdk.cameraui.ui.alert

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenriro.sdk.core.ui.alert.AlertDialogTitleData

/**
 * Shows the question as a [CameraResetDialogFragment].
 */
class CameraResetDialogProvider(private val context: Context) : ResetDialogProvider {

    override fun show(
        fragmentManager: FragmentManager,
        alertType: ResetAlertType,
        canceledOnTouchOutside: Boolean,
        doOnStartOver: () -> Unit,
        doOnReset: () -> Unit,
        doOnCancel: () -> Unit,
        doOnBack: () -> Unit
    ) {
        // The strings are resolved here, so the dialog receives text rather than ids. A null
        // cancelTextResId passes null on to the builder.
        CameraResetDialogFragment.Builder()
            .setTitleData(AlertDialogTitleData(context.getString(alertType.titleResId), alertType.iconResId))
            .setDescription(context.getString(alertType.descriptionResId))
            .setStartOverButtonText(context.getString(alertType.startOverTextResId))
            .setResetButtonText(context.getString(alertType.resetTextResId))
            .setCancelButtonText(alertType.cancelTextResId?.let(context::getString))
            .setCanceledOnTouchOutside(canceledOnTouchOutside)
            .build()
            .also {
                // The callbacks are set as properties of this instance, not as arguments. A
                // fragment the system recreates is a new instance and doesn't get them from here.
                it.doOnStartOver = doOnStartOver
                it.doOnReset = doOnReset
                it.doOnCancel = doOnCancel
                it.doOnBack = doOnBack
            }
            .show(fragmentManager, CameraResetDialogFragment.TAG)
    }
}
