package com.fenriro.sdk.veui.ext

import androidx.fragment.app.FragmentManager

/**
 * Removes the fragment added with [tag], taking its back stack entry (of the same name) with it
 * when it has one.
 */
internal fun FragmentManager.popFragmentByTag(tag: String) {
    val fragment = findFragmentByTag(tag) ?: return
    if ((0 until backStackEntryCount).any { getBackStackEntryAt(it).name == tag }) {
        popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    } else {
        beginTransaction().remove(fragment).commitAllowingStateLoss()
    }
}
