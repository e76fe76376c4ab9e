/*
 * Draws a masked box blur over a frame in two passes into the target framebuffer. The first pass
 * copies the whole source texture full screen. The second draws the quad from the render params
 * with the blur shader, which samples the source by screen position and takes its alpha from the
 * mask. The GL programs and mask texture are made on the first render and freed by release.
 */
package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import android.opengl.GLES20
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.gl.BnBGLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Copies the source frame, then draws the rectangle of the render params (corners as in
 * [BitmapRenderer], pixels of [drawSize]) with the source averaged over [squareSize] pixel squares,
 * kept where [maskBitmap] is opaque.
 */
class BlurRenderer(
    private val maskBitmap: Bitmap,
    private val squareSize: Int,
    private val drawSize: Size
) : EffectRenderer {

    private var copyProgram = 0
    private var blurProgram = 0
    private var maskTexture = 0
    private val fullScreen = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val fullScreenUv = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    /**
     * Gives uv (0,0) to the top-left corner from the render params and (1,1) to the bottom-right,
     * so the mask stretches over the quad.
     */
    private val maskUv = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    private val vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) {
        // copyProgram serves as the flag for all three GL objects, which are made together here
        // and freed together in release.
        if (copyProgram == 0) {
            copyProgram = BnBGLUtils.loadProgram(VERTEX_SHADER, COPY_SHADER)
            blurProgram = BnBGLUtils.loadProgram(VERTEX_SHADER, BLUR_SHADER)
            maskTexture = BnBGLUtils.makeTexture()
            BnBGLUtils.loadTextureBitmap(maskTexture, maskBitmap, false)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFb)
        GLES20.glViewport(0, 0, drawSize.width, drawSize.height)
        // The copy runs even without render params, so with no rectangle the target gets just the
        // unblurred frame.
        draw(copyProgram, fullScreen, fullScreenUv, sourceTexture)

        val corners = renderParams ?: return
        putCornerVertices(vertices, corners, drawSize)
        GLES20.glUseProgram(blurProgram)
        // The blur shader works in screen space: gl_FragCoord divided by frameSize gives the
        // source uv, so drawSize must match the viewport set above.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(blurProgram, "frameSize"), drawSize.width.toFloat(), drawSize.height.toFloat())
        // A squareSize below 1 is raised to 1. For example, 20 on a frame 1080 pixels wide gives a
        // step of 20 / 1080 / 4 in uv, so the 5 × 5 grid spans 20 pixels across.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(blurProgram, "squareSize"), squareSize.coerceAtLeast(1).toFloat())
        // The mask goes to texture unit 1 because draw binds the source to unit 0.
        BnBGLUtils.setupSampler(1, GLES20.glGetUniformLocation(blurProgram, "mask"), maskTexture, false)
        BnBGLUtils.setupBlend()
        draw(blurProgram, vertices, maskUv, sourceTexture)
        // Blending is turned off after the quad, so the next draw on this context does not inherit
        // it.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Shared by both passes. It binds positions and uvs to the program's position and texCoord
     * attributes and the given texture to unit 0 as source, then draws a four-vertex strip and
     * unbinds the attributes and program.
     */
    private fun draw(program: Int, positions: FloatBuffer, uvs: FloatBuffer, sourceTexture: Int) {
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "position")
        val texCoord = GLES20.glGetAttribLocation(program, "texCoord")
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uvs)
        GLES20.glEnableVertexAttribArray(texCoord)
        BnBGLUtils.setupSampler(0, GLES20.glGetUniformLocation(program, "source"), sourceTexture, false)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        GLES20.glUseProgram(0)
    }

    /**
     * Frees the programs and mask texture only if render created them; resetting copyProgram lets
     * a later render build them again.
     */
    override fun release() {
        if (copyProgram != 0) {
            GLES20.glDeleteProgram(copyProgram)
            GLES20.glDeleteProgram(blurProgram)
            BnBGLUtils.deleteTextures(maskTexture)
            copyProgram = 0
        }
    }

    private companion object {
        fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(values).apply { rewind() }

        const val COPY_SHADER = """
precision mediump float;
varying vec2 uv;
uniform sampler2D source;
void main() { gl_FragColor = texture2D(source, uv); }"""
        // Averages a 5 x 5 grid over the square around the pixel; the mask's alpha keeps it.
        const val BLUR_SHADER = """
precision mediump float;
varying vec2 uv;
uniform sampler2D source;
uniform sampler2D mask;
uniform vec2 frameSize;
uniform float squareSize;
void main() {
    vec2 frameUv = gl_FragCoord.xy / frameSize;
    vec2 step = vec2(squareSize) / frameSize / 4.0;
    vec4 sum = vec4(0.0);
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            sum += texture2D(source, frameUv + vec2(float(x), float(y)) * step);
        }
    }
    vec4 blurred = sum / 25.0;
    gl_FragColor = vec4(blurred.rgb, texture2D(mask, uv).a);
}"""
    }
}
