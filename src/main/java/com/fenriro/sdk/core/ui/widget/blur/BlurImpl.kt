/*
 * Blurs bitmaps with the RenderScript blur intrinsic, reusing one script and one pair of
 * allocations across calls. prepare builds them for one bitmap's size and one radius, blur runs
 * the intrinsic from the input allocation to the output, and release destroys them. blur returns
 * without drawing before prepare has run and after release.
 */
package com.fenriro.sdk.core.ui.widget.blur

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Gaussian blur with the platform's RenderScript intrinsic. The radius must be in (0, 25].
 */
@Suppress("DEPRECATION")
class BlurImpl(private val renderScript: RenderScript) : IBlur {

    private var blurScript: ScriptIntrinsicBlur? = null
    private var blurInput: Allocation? = null
    private var blurOutput: Allocation? = null

    override fun prepare(buffer: Bitmap, radius: Float) {
        // Freeing any earlier script and allocations first lets prepare run again, for example for
        // a new size, without leaking them.
        release()
        val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        script.setRadius(radius)
        blurScript = script
        blurInput = Allocation.createFromBitmap(
            renderScript, buffer, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT
        )
        // The output allocation takes the input's type, so it has the prepared bitmap's size and
        // pixel format.
        blurOutput = Allocation.createTyped(renderScript, blurInput?.type)
    }

    override fun blur(input: Bitmap, output: Bitmap) {
        val script = blurScript ?: return
        val inAllocation = blurInput ?: return
        val outAllocation = blurOutput ?: return
        // The bitmaps passed here must match the bitmap given to prepare, since the allocations
        // were typed from it.
        inAllocation.copyFrom(input)
        script.setInput(inAllocation)
        script.forEach(outAllocation)
        outAllocation.copyTo(output)
    }

    override fun release() {
        blurInput?.destroy()
        blurInput = null
        blurOutput?.destroy()
        blurOutput = null
        blurScript?.destroy()
        blurScript = null
    }
}
