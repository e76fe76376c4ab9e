/*
 * Builds an EditorAlertDialogFragment from the alert type's string resources and its icon,
 * attaches the three callbacks and shows the dialog in the given fragment manager under the
 * fragment's tag.
 */
package com.fenriro.sdk.core.ui.alert

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.fenriro.sdk.core.domain.AlertType
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr

import java.lang.ref.WeakReference

/**
 * Shows the alert as EditorAlertDialogFragment. Nothing is shown once the context is gone.
 */
class EditorConfirmationDialogProvider : ConfirmationDialogProvider {

    override fun show(
        context: WeakReference<Context>,
        fragmentManager: FragmentManager,
        alertType: AlertType,
        canceledOnTouchOutside: Boolean,
        positiveBlock: () -> Unit,
        negativeBlock: () -> Unit,
        doOnBack: () -> Unit
    ) {
        val ctx = context.get() ?: return
        EditorAlertDialogFragment.Builder()
            .setTitleData(AlertDialogTitleData(ctx.getString(alertType.messageResId), ctx.getResIdFromAttr(alertType.iconResId)))
            .setDescription(ctx.getString(alertType.descriptionResId))
            .setPositiveButtonText(ctx.getString(alertType.positiveTextResId))
            .setNegativeButtonText(ctx.getString(alertType.negativeTextResId))
            .setCanceledOnTouchOutside(canceledOnTouchOutside)
            .build()
            .apply {
                // The callbacks are set as properties of the built fragment, not through the
                // builder.
                doOnPositive = positiveBlock
                doOnNegative = negativeBlock
                // Without this., doOnBack would name the lambda parameter rather than the
                // fragment's property.
                this.doOnBack = doOnBack
            }
            .show(fragmentManager, EditorAlertDialogFragment.TAG)
    }
}
