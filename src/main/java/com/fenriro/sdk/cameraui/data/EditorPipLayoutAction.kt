/*
 * Defines a closed set of six picture-in-picture layout choices for the editor. Each one pairs a
 * drawable icon with a string label and is exposed through the PipLayoutAction interface.
 */
package com.fenriro.sdk.cameraui.data

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.PipLayoutAction

/**
 * The class is sealed, so a `when` over these actions can be exhaustive without an else branch.
 * Each subclass is a singleton object, so callers can compare actions by identity.
 */
sealed class EditorPipLayoutAction(
    @DrawableRes override val iconRes: Int,
    @StringRes override val stringRes: Int,
) : PipLayoutAction {

    object SwitchVertical : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_swap_vertical,
        stringRes = R.string.pip_action_swap_vertical
    )

    object SwitchHorizontal : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_swap_horizontal,
        stringRes = R.string.pip_action_swap_horizontal
    )

    object Square : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_square,
        stringRes = R.string.pip_action_square
    )

    object Round : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_round,
        stringRes = R.string.pip_action_round
    )

    object Original : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_original,
        stringRes = R.string.pip_action_original
    )

    object Centered : EditorPipLayoutAction(
        iconRes = R.drawable.ic_pip_action_centered,
        stringRes = R.string.pip_action_centered
    )
}
