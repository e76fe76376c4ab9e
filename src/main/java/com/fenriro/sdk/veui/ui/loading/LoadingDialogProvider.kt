package com.fenriro.sdk.veui.ui.loading

import androidx.fragment.app.FragmentManager
import com.fenriro.sdk.veui.domain.LoadingType

/**
 * Shows, updates and hides the import/export loading sheet ([EditorLoadingBottomSheet]) for the
 * flow's activity, which holds one provider for its screen.
 */
class LoadingDialogProvider {

    private var sheet: EditorLoadingBottomSheet? = null

    fun show(
        fragmentManager: FragmentManager,
        type: LoadingType,
        onCancelButtonClicked: () -> Unit = {}
    ) {
        hide(fragmentManager)
        sheet = EditorLoadingBottomSheet.newInstance(type).also {
            it.doOnCancel = onCancelButtonClicked
            it.showNow(fragmentManager, EditorLoadingBottomSheet.TAG)
        }
    }

    fun publishProgress(progress: Int) {
        sheet?.publishProgress(progress)
    }

    fun hide(fragmentManager: FragmentManager) {
        sheet = null
        (fragmentManager.findFragmentByTag(EditorLoadingBottomSheet.TAG) as? EditorLoadingBottomSheet)
            ?.dismissAllowingStateLoss()
    }
}
