/*
 * Fills a rectangle with a solid, opaque color using a GLES 2 program that transforms positions by
 * a caller-supplied matrix. The Rect overload writes four corners into a reused direct buffer,
 * then delegates to the FloatBuffer overload. That overload draws a four-vertex triangle strip
 * straight from client memory. The color's alpha byte is ignored.
 */
package com.fenriro.sdk.core.gl.draw.debug;

import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.media.ReleasableObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL2 ES Draw rectangle
 * <p>
 * !WARNING!
 * Use only debug mode
 */
public class GLDrawRect implements ReleasableObject {

  /**
   * Vertex data carries three floats per vertex at a 12-byte stride; this vec2 attribute takes the
   * first two, x and y.
   */
  private static final String SHADER_VEC =
      "   attribute vec2 a_position;                                     \n"
          + "  uniform mat4 uVertexMatrix;                                    \n"
          + "  void main()                                                    \n"
          + "  {                                                              \n"
          + "     gl_Position =  uVertexMatrix * vec4(a_position, 0.0, 1.0);  \n"
          + "  }                                                              \n";

  private static final String SHADER_FRAG =
      "   precision mediump float;                             \n"
          + "  uniform vec4 uColor;                                 \n"
          + "  void main()                                          \n"
          + "  {                                                    \n"
          + "     gl_FragColor = uColor;                            \n"
          + "  }                                                    \n";

  /**
   * 4 vertices × 3 floats × 4 bytes = 48 bytes, allocated direct and in native order so GL can
   * read it as a client-side array.
   */
  private final FloatBuffer mVertexBuffer;
  private final int mProgramHandle;
  private final int mUniformColor;
  private final int mAttributePosition;
  private final int mUniformVertexMatrix;

  public GLDrawRect() {
    mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, SHADER_FRAG);
    BnBGLUtils.checkGlError("Load Program");
    mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
    mUniformColor = GLES20.glGetUniformLocation(mProgramHandle, "uColor");
    mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
    mVertexBuffer = ByteBuffer
        .allocateDirect(4 * 3 * Float.BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
  }

  /**
   * Corners are written bottom-left, bottom-right, top-left, top-right in the Rect's own units, so
   * vertexMatrix must map them into clip space. The final rewind resets the position so GL reads
   * from the first float.
   */
  public void draw(final Rect r, final float[] vertexMatrix, final int alphaColor) {
    mVertexBuffer.rewind();
    mVertexBuffer.put((float) r.left);
    mVertexBuffer.put((float) r.bottom);
    mVertexBuffer.put(0f);
    mVertexBuffer.put((float) r.right);
    mVertexBuffer.put((float) r.bottom);
    mVertexBuffer.put(0f);
    mVertexBuffer.put((float) r.left);
    mVertexBuffer.put((float) r.top);
    mVertexBuffer.put(0f);
    mVertexBuffer.put((float) r.right);
    mVertexBuffer.put((float) r.top);
    mVertexBuffer.put(0f);
    mVertexBuffer.rewind();
    draw(mVertexBuffer, vertexMatrix, alphaColor);
  }

  /**
   * vbo must hold at least four vertices of three floats each, starting at its current position.
   * It is read from client memory, so no buffer object is bound.
   */
  public void draw(FloatBuffer vbo, final float[] vertexMatrix, final int alphaColor) {
    GLES20.glUseProgram(mProgramHandle);
    GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, vbo);
    GLES20.glEnableVertexAttribArray(mAttributePosition);

    // Set the color
    float red = (float) Color.red(alphaColor) / 255f;
    float green = (float) Color.green(alphaColor) / 255f;
    float blue = (float) Color.blue(alphaColor) / 255f;
    // For 0xFF8000FF this sends (0.502, 0, 1, 1): red 128/255, green 0, blue 255/255, with alpha
    // forced to 1.
    GLES20.glUniform4f(mUniformColor, red, green, blue, 1.0f);
    // Passed without transposing, so vertexMatrix must be column-major, as android.opengl.Matrix
    // produces.
    GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    // TRIANGLES 6 points
    // TRIANGLE_STRIP 4 points
    GLES20.glDisableVertexAttribArray(mAttributePosition);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glUseProgram(0);
  }

  @Override
  public void release() {
    // Only the program is a GL object here; the vertex buffer is Java direct memory.
    GLES20.glDeleteProgram(mProgramHandle);
  }
}
