package com.fenriro.sdk.effects.ve

import android.opengl.GLES20
import android.util.Size
import com.fenriro.sdk.core.effects.BaseRenderer

/**
 * A renderer whose fragment shader reads `progress`: the local time over [durationSec], held in
 * 0..1 (1 when the duration is not positive). Shaders read the source as `iChannel0` at `uv`.
 */
internal open class ProgressRenderer(
    fragmentShader: String,
    size: Size,
    private val durationSec: Float
) : BaseRenderer(VERTEX_SHADER, FRAGMENT_HEADER + fragmentShader, size) {

    private val uniformProgress = GLES20.glGetUniformLocation(mProgramHandle, "progress")

    override fun setupRender(currentTime: Float) {
        GLES20.glUniform1f(uniformProgress, if (durationSec > 0f) (currentTime / durationSec).coerceIn(0f, 1f) else 1f)
    }

    companion object {
        const val VERTEX_SHADER = """
attribute vec3 position;
attribute vec2 texCoord;
varying vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = vec4(position, 1.0);
}"""
        const val FRAGMENT_HEADER = """
precision mediump float;
varying vec2 uv;
uniform sampler2D iChannel0;
uniform vec2 iResolution;
uniform float progress;
"""

        /**
         * The source moved by [dirX], [dirY] (in uv units) times the part of the duration left, so
         * it slides in along that direction; [blurSamples] > 1 smears it along the motion.
         */
        fun slideShader(dirX: Float, dirY: Float, blurSamples: Int = 1) = """
vec4 at(vec2 p) {
    return (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) ? vec4(0.0) : texture2D(iChannel0, p);
}
void main() {
    vec2 dir = vec2($dirX, $dirY);
    vec2 p = uv + dir * (1.0 - progress);
    vec4 sum = vec4(0.0);
    for (int i = 0; i < $blurSamples; i++) {
        sum += at(p + dir * (1.0 - progress) * 0.2 * float(i) / float($blurSamples));
    }
    gl_FragColor = sum / float($blurSamples);
}"""
    }
}
