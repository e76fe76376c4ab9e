/*
 * Base for parcelable timeline editor actions, each carrying an icon attribute, a name string
 * resource and a category code.
 */
package com.fenriro.android.sdk.ve.timeline.domain

import android.os.Parcelable
import androidx.annotation.AttrRes
import androidx.annotation.StringRes

abstract class TimelineEffectEditorAction(
    @AttrRes val iconAttrResId: Int,
    @StringRes val nameResId: Int,
    @TimelineActionCategory val category: Int
) : Parcelable {

    /**
     * Two actions are equal only if they have the same concrete class and all three Ints match, so
     * subclasses with identical fields stay unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TimelineEffectEditorAction

        if (iconAttrResId != other.iconAttrResId) return false
        if (nameResId != other.nameResId) return false

        return category == other.category
    }

    /**
     * Combines the same three fields used by equals; e.g. icon 1, name 2, category 3 gives
     * (1*31+2)*31+3 = 1026.
     */
    override fun hashCode(): Int {
        var result = iconAttrResId
        result = 31 * result + nameResId
        result = 31 * result + category
        return result
    }
}
