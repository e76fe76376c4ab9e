/*
 * Hosts a single text field where the user enters an interest, and exposes it as
 * InteractionParams.Interest. Setting params fills and resizes the field; reading params wraps the
 * current text. While the view is attached, InterestTextWatcher reacts to each edit: it resizes
 * the field, toggles the hint, sends the text to interestQueryListener and reports readiness,
 * which is true only for non-empty text. Detaching removes the watcher and clears both listeners,
 * so they must be set again after the view is reattached.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InteractionRole
import com.fenriro.sdk.veui.domain.InterestData
import com.fenriro.sdk.veui.ext.finishEdit
import com.fenriro.sdk.veui.ext.startEdit
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.interaction.InterestQueryListener
import com.fenriro.sdk.veui.ui.interaction.OnInteractionReadyListener

class InterestView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    /**
     * A single lazily created instance, so removeTextChangedListener removes the same watcher that
     * was added. NONE skips synchronization, so the first access must come from one thread.
     */
    private val textWatcher: InterestTextWatcher by lazy(LazyThreadSafetyMode.NONE) {
        InterestTextWatcher(this, findViewById(R.id.interestEditView))
    }

    /**
     * Captured on the first attach from the field's original hint. updateHint reads it, and the
     * watcher that calls updateHint is only added after this is set.
     */
    private lateinit var initialHint: CharSequence

    override var userRole: InteractionRole = InteractionRole.AUTHOR
    override var params: InteractionParams
        get() = InteractionParams.Interest(
            InterestData(findViewById<AppCompatEditText>(R.id.interestEditView).text.toString())
        )
        set(value) {
            // Any other params variant is ignored.
            if (value is InteractionParams.Interest) {
                setupWithParams(value)
            }
        }

    private var interactionReadyListener: OnInteractionReadyListener? = null
    internal var interestQueryListener: InterestQueryListener? = null

    private fun setupWithParams(params: InteractionParams.Interest) {
        findViewById<AppCompatEditText>(R.id.interestEditView).apply {
            // Before attach no watcher is registered, so this triggers no query or ready callback;
            // once the view is attached, it does.
            setText(params.interestData.interest)
            applySize(params.interestData.interest)
            invalidate()
        }
    }

    override fun setOnInteractionReadyListener(listener: OnInteractionReadyListener) {
        interactionReadyListener = listener
    }

    fun setQueryListener(listener: InterestQueryListener) {
        this.interestQueryListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Kept from the first attach, because by a later attach updateHint may have replaced the
        // hint with an empty string.
        if (!::initialHint.isInitialized) {
            initialHint = findViewById<AppCompatEditText>(R.id.interestEditView).hint
        }
        updateHint()
        findViewById<AppCompatEditText>(R.id.interestEditView).addTextChangedListener(textWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<AppCompatEditText>(R.id.interestEditView).removeTextChangedListener(textWatcher)
        interestQueryListener = null
        interactionReadyListener = null
    }

    override fun startEdit() {
        findViewById<AppCompatEditText>(R.id.interestEditView).startEdit()
    }

    override fun finishEdit() {
        findViewById<AppCompatEditText>(R.id.interestEditView).finishEdit()
    }

    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        if (findViewById<AppCompatEditText>(R.id.interestEditView).text.isNullOrEmpty()) {
            // Empty text fails with the localized interest error; any non-empty text, even
            // whitespace, passes.
            doOnFailure(context.getString(R.string.interaction_interest_err))
        } else {
            doOnSuccess()
        }
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {
        super.setAppearanceParams(params)
    }

    internal fun sendViewReadyCallback(isViewReady: Boolean) {
        interactionReadyListener?.onInteractionReady(isViewReady)
    }

    // The hint is shown only while the field is empty
    internal fun updateHint() {
        findViewById<AppCompatEditText>(R.id.interestEditView).hint =
            if (findViewById<AppCompatEditText>(R.id.interestEditView).text.isNullOrEmpty()) {
                initialHint
            } else {
                ""
            }
    }
}
