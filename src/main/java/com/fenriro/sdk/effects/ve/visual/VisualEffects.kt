/*
 * Defines four still colour or geometry filters. Each builds a ProgressRenderer from a fixed
 * fragment shader that samples iChannel0 at uv. None of the shaders reads progress, so each passes
 * a duration of 0.
 */
package com.fenriro.sdk.effects.ve.visual

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.effects.ve.ProgressRenderer

/** Shows the source in grey. */
internal class GrayscaleEffectDrawable : BaseVisualEffectDrawable() {
    /**
     * Grey is the dot product with weights 0.299, 0.587 and 0.114, which add up to 1, so white
     * stays white; alpha is kept as it is.
     */
    override fun createEffectRenderer(effectSize: Size): EffectRenderer = ProgressRenderer(
        "void main() { vec4 c = texture2D(iChannel0, uv); gl_FragColor = vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a); }",
        effectSize, 0f
    )
}

/** Shows the source in sepia tones. */
internal class SepiaEffectDrawable : BaseVisualEffectDrawable() {
    /**
     * Scales that grey per channel: a grey of 0.5 gives about (0.535, 0.37, 0.215), a warm brown.
     */
    override fun createEffectRenderer(effectSize: Size): EffectRenderer = ProgressRenderer(
        "void main() { vec4 c = texture2D(iChannel0, uv); float g = dot(c.rgb, vec3(0.299, 0.587, 0.114)); gl_FragColor = vec4(g * vec3(1.07, 0.74, 0.43), c.a); }",
        effectSize, 0f
    )
}

/** Inverts the source's colours. */
internal class InvertEffectDrawable : BaseVisualEffectDrawable() {
    /**
     * Only the colour is inverted; alpha is kept, so transparent parts stay transparent.
     */
    override fun createEffectRenderer(effectSize: Size): EffectRenderer = ProgressRenderer(
        "void main() { vec4 c = texture2D(iChannel0, uv); gl_FragColor = vec4(1.0 - c.rgb, c.a); }",
        effectSize, 0f
    )
}

/** Mirrors the left half of the source onto the right. */
internal class MirrorEffectDrawable : BaseVisualEffectDrawable() {
    /**
     * For uv.x 0.8 it reads x 0.5 - 0.3 = 0.2, so the right half shows the left half reversed, and
     * the left half is unchanged.
     */
    override fun createEffectRenderer(effectSize: Size): EffectRenderer = ProgressRenderer(
        "void main() { gl_FragColor = texture2D(iChannel0, vec2(0.5 - abs(uv.x - 0.5), uv.y)); }",
        effectSize, 0f
    )
}
