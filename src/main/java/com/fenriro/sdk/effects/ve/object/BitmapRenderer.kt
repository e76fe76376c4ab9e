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
 * Draws [bitmap] into the rectangle that the render params give: 8 floats, the corners top-left,
 * top-right, bottom-left, bottom-right as x, y in pixels of [drawSize]. The GL objects are made on
 * the first render, on the GL thread.
 */
class BitmapRenderer(private val bitmap: Bitmap, private val drawSize: Size) : EffectRenderer {

    private var program = 0
    private var texture = 0
    private val vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val uvs = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)).apply { rewind() }

    override fun render(sourceTexture: Int, targetFb: Int, renderParams: FloatBuffer?, timeLocalSec: Float, timeGlobalSec: Float) {
        val corners = renderParams ?: return
        if (program == 0) {
            program = BnBGLUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER)
            texture = BnBGLUtils.makeTexture()
            BnBGLUtils.loadTextureBitmap(texture, bitmap, false)
        }
        putCornerVertices(vertices, corners, drawSize)
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "position")
        val texCoord = GLES20.glGetAttribLocation(program, "texCoord")
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uvs)
        GLES20.glEnableVertexAttribArray(texCoord)
        BnBGLUtils.setupSampler(0, GLES20.glGetUniformLocation(program, "image"), texture, false)
        BnBGLUtils.setupBlend()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        GLES20.glUseProgram(0)
    }

    override fun release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            BnBGLUtils.deleteTextures(texture)
            program = 0
        }
    }

    private companion object {
        const val FRAGMENT_SHADER = """
precision mediump float;
varying vec2 uv;
uniform sampler2D image;
void main() { gl_FragColor = texture2D(image, uv); }"""
    }
}

/** Turns the render params' 4 corners (x, y in pixels of [drawSize]) into GL clip coordinates. */
internal fun putCornerVertices(vertices: FloatBuffer, corners: FloatBuffer, drawSize: Size) {
    vertices.rewind()
    for (i in 0 until 4) {
        vertices.put(corners.get(i * 2) / drawSize.width * 2f - 1f)
        vertices.put(1f - corners.get(i * 2 + 1) / drawSize.height * 2f)
    }
    vertices.rewind()
}

/** Passes the position through and the texture coordinate on as `uv`. */
internal const val VERTEX_SHADER = """
attribute vec2 position;
attribute vec2 texCoord;
varying vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = vec4(position, 0.0, 1.0);
}"""
