/*
 * Builds and updates the timeline views that stand for object effects, and supplies their
 * background colour and outline. provideView picks a view by effect subtype, a styled TextView for
 * text and blur, an ImageView for stickers and a plain View otherwise, then sizes its width from
 * the effect duration. updateViewIfNeeded later syncs an existing view with a changed effect, so
 * it expects the view type that provideView made for that effect.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import kotlin.math.roundToInt
import kotlin.random.Random

internal class ObjectEffectTimelineViewProviderImpl : TimelineViewProvider {

    override fun provideView(context: Context, info: TimedEffect, timeMsPerPixel: Double): View {
        // Any TimedEffect that is not an ObjectEffect fails here with IllegalArgumentException
        // before any view is built.
        require(info is ObjectEffect)

        val view = when (info) {
            is ObjectEffect.TextEffect -> {
                TextView(ContextThemeWrapper(context, context.getResIdFromAttr(R.attr.timelineTextViewStyle))).apply {
                    text = info.appearanceParams.text
                }
            }
            is ObjectEffect.StickerEffect -> {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_START
                    contentDescription = info.title
                    setImageURI(info.uri)
                }
            }
            is ObjectEffect.BlurEffect -> {
                TextView(ContextThemeWrapper(context, context.getResIdFromAttr(R.attr.timelineTextViewStyle))).apply {
                    text = info.title
                }
            }
            else -> View(context)
        }

        // Width is duration times timeMsPerPixel, rounded; for example, 2,000 ms at 0.05 gives 100
        // px. Height wraps the content.
        val effectWidth = (info.effectDurationMs * timeMsPerPixel).roundToInt()
        val params = ViewGroup.LayoutParams(effectWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.layoutParams = params

        return view
    }

    override fun updateViewIfNeeded(view: View, newEffect: TimedEffect, previousEffect: TimedEffect, timeMsPerPixel: Double) {
        if (newEffect is ObjectEffect.TextEffect) {
            // A text effect must map to the TextView that provideView made, and the previous
            // effect must also be text, or these checks throw.
            require(view is TextView)
            require(previousEffect is ObjectEffect.TextEffect)

            // The text is rewritten when the text or the duration changed; layout params are not
            // touched here, and other effect types are left as they are.
            if (newEffect.appearanceParams.text != previousEffect.appearanceParams.text || newEffect.effectDurationMs != previousEffect.effectDurationMs) {
                view.text = newEffect.appearanceParams.text
            }
        }
    }

    override fun provideBackgroundColor(view: View, alpha: Int): Int {
        // Colour channels are random on every call, so the same view can get a different colour
        // each time; only the alpha is fixed by the caller.
        return Color.argb(alpha, Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
    }

    override fun provideBackgroundOutlineResource(view: View): Int {
        return R.drawable.bg_selectable_object_effect
    }
}
