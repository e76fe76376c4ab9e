/*
 * Base fragment that inflates the subclass's layoutId and, once the view exists, handles window
 * insets through two overridable hooks.
 */
package com.fenriro.sdk.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.fragment.app.Fragment

import com.fenriro.sdk.core.ui.ext.addSystemWindowMargins
import com.fenriro.sdk.core.ui.ext.doOnApplyWindowInsets

/**
 * Base fragment that contains boilerplate code
 * for applying window insets
 */
abstract class SdkBaseFragment : Fragment() {
    abstract val layoutId: Int

    open fun resetState() = Unit

    protected open fun getViewsToApplyInsets(): Sequence<View> = sequenceOf()

    protected open val onApplyInsets: (WindowInsets) -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On each insets pass, onApplyInsets runs first and then the views from
        // getViewsToApplyInsets get system window margins. The sequence is requested anew on every
        // pass, and both defaults do nothing.
        view.doOnApplyWindowInsets {
            onApplyInsets(it)
            getViewsToApplyInsets().addSystemWindowMargins(it)
        }
    }

}
