/*
 * Passes the entered text, with its foreground color resolved from a color resource, to the
 * injected TextOnMaskHandler and shows no appearance controls.
 */
package com.fenriro.sdk.veui.ui.text

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.fenriro.sdk.core.data.TextOnMaskHandler

import kotlin.jvm.JvmStatic

import org.koin.android.ext.android.inject

/**
 * Text editing fragment that passes the entered text and its foreground color
 * to [TextOnMaskHandler]
 */
class TextOnMaskFragment : AbstractTextFragment() {

    private val textOnMaskHandler: TextOnMaskHandler by inject()

    override fun processText() {
        // If the fragment is detached the context is null, so the handler gets the color value 0.
        val foregroundColor = context?.let {
            ContextCompat.getColor(it, currentForegroundTextColorRes)
        } ?: 0
        textOnMaskHandler.applyText(getText(), foregroundColor)
    }

    /**
     * The text reaches the handler through processText; Done then closes the screen.
     */
    override fun onDone() {
        closeTextFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("VEFragmentsFlow", "TextOnMaskFragment - onViewCreated")
    }

    override fun onResume() {
        super.onResume()
        Log.d("VEFragmentsFlow", "TextOnMaskFragment - onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d("VEFragmentsFlow", "TextOnMaskFragment - onPause")
    }

    /**
     * Returning false turns off the appearance options that AbstractTextFragment offers.
     */
    override fun getSupportsAppearanceParams(): Boolean {
        return false
    }

    companion object {

        const val TAG = "TextOnMaskFragment"

        @JvmStatic
        fun newInstance() = TextOnMaskFragment()
    }
}
