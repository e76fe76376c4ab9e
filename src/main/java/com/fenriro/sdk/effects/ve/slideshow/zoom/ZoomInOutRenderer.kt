package com.fenriro.sdk.effects.ve.slideshow.zoom

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Zooms the source in (to 1.25x) or out (from 1.25x) over the duration.
 */
internal class ZoomInOutRenderer(zoomIn: Boolean, durationSec: Int, size: Size) : ProgressRenderer(
    """
void main() {
    float t = ${if (zoomIn) "progress" else "1.0 - progress"};
    gl_FragColor = texture2D(iChannel0, 0.5 + (uv - 0.5) / (1.0 + 0.25 * t));
}""", size, durationSec.toFloat()
)
