package com.fenriro.sdk.effects.ve.transitions.spinright

import android.util.Size
import com.fenriro.sdk.effects.ve.ProgressRenderer

/**
 * Spins the source in: it turns one full turn to the right and comes to rest at the end.
 */
internal class SpinRenderer(size: Size, durationSec: Float) : ProgressRenderer(
    """
void main() {
    float a = (1.0 - progress) * 6.2832;
    vec2 p = mat2(cos(a), -sin(a), sin(a), cos(a)) * (uv - 0.5) + 0.5;
    gl_FragColor = (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) ? vec4(0.0) : texture2D(iChannel0, p);
}""", size, durationSec
)
