/*
 * Base for effect editing fragments that track the soft keyboard. A global layout listener on the
 * activity's decor view calls doBeforeOnGlobalLayout on every pass, measures the covered height
 * and calls doAfterOnGlobalLayout only when that height changed since the last pass. The listener
 * is added in onViewCreated and removed in onDestroyView, so it lives only as long as the view.
 */
package com.fenriro.sdk.veui.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.fenriro.sdk.core.ui.SdkBaseFragment

abstract class AbstractEditEffectFragment: SdkBaseFragment() {
    companion object {
        const val EXTRA_EFFECT_UUID = "EXTRA_EFFECT_UUID"
    }

    protected open val doBeforeOnGlobalLayout: () -> Unit = {}
    protected open val doAfterOnGlobalLayout: (Int) -> Unit = {}

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Starts at 0, so nothing reaches doAfterOnGlobalLayout until a nonzero height is first
        // measured.
        private var previousValue: Int = 0

        override fun onGlobalLayout() {
            doBeforeOnGlobalLayout()

            val keyboardHeight = getKeyboardHeight()

            if (keyboardHeight == previousValue) return
            previousValue = keyboardHeight

            doAfterOnGlobalLayout(keyboardHeight)
        }

        // Part of the fragment view covered below the visible window frame
        private fun getKeyboardHeight(): Int {
            val view: View = view ?: return 0
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            return view.height - rect.bottom
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDestroyView() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)

        super.onDestroyView()
    }

    abstract fun onDoneClickInternal()
}
