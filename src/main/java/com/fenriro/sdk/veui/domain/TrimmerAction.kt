package com.fenriro.sdk.veui.domain

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenriro.sdk.veui.R

/**
 * What the trimmer can do with the selected clip, with its button's icon and name.
 */
enum class TrimmerAction(@DrawableRes val iconResId: Int, @StringRes val nameResId: Int) {
    ROTATE(R.drawable.ic_trimmer_action_rotate, R.string.trimmer_action_rotate),
    SPLIT(R.drawable.ic_trimmer_action_split, R.string.trimmer_action_split),
    TRIM(R.drawable.ic_trimmer_action_trim, R.string.trimmer_action_trim),
    DELETE(R.drawable.ic_trimmer_action_delete, R.string.trimmer_action_delete)
}
