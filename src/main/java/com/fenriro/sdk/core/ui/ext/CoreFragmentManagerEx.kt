package com.fenriro.sdk.core.ui.ext

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.fenriro.sdk.core.ui.InfoAlertDialogFragment

/**
 * Adds the fragment on top of the container's current one. The back stack entry is named by the
 * tag.
 */
fun FragmentManager.addFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerViewId: Int,
    addToBackStack: Boolean = false
) {
    beginTransaction().apply {
        add(containerViewId, fragment, tag)
        if (addToBackStack) addToBackStack(tag)
    }.commit()
}

/**
 * Replaces the container's fragments with this one. The back stack entry is named by the tag.
 */
fun FragmentManager.replaceFragment(
    fragment: Fragment,
    tag: String,
    @IdRes containerViewId: Int,
    addToBackStack: Boolean = false,
    allowStateLoss: Boolean = false
) {
    beginTransaction().apply {
        replace(containerViewId, fragment, tag)
        if (addToBackStack) addToBackStack(tag)
        if (allowStateLoss) commitAllowingStateLoss() else commit()
    }
}

/**
 * Removes every fragment of this manager at once. The back stack is left as it is.
 */
fun FragmentManager.removeAllFragmentsImmediate() {
    beginTransaction().apply {
        fragments.forEach { remove(it) }
    }.commitNow()
}

/**
 * Shows InfoAlertDialogFragment: block1 runs on the positive button, block2 on back.
 */
fun FragmentManager.showInfoAlertDialog(
    messageId: String,
    positiveButtonText: String,
    block1: () -> Unit = {},
    block2: () -> Unit = {}
) {
    InfoAlertDialogFragment().apply {
        message = messageId
        allowButtonTitle = positiveButtonText
        allowButtonAction = block1
        actionOnBack = block2
    }.show(this, InfoAlertDialogFragment.TAG)
}
