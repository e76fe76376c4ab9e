package com.fenriro.sdk.veui.ext

import androidx.fragment.app.FragmentManager
import com.fenriro.sdk.veui.ui.editor.EditorFragment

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

/**
 * The editor screen when it is shown (added under its TAG).
 */
internal fun FragmentManager.getEditorFragment(): EditorFragment? =
    findFragmentByTag(EditorFragment.TAG) as? EditorFragment
