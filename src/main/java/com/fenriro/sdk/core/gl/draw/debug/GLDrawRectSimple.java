/*
 * Fills a fixed small square in the bottom-left corner of clip space with a solid, opaque color.
 * The GLES 2 program applies no transform. The constructor uploads the corners once into a buffer
 * object, and draw binds that buffer, sets the color and draws a four-vertex strip. release
 * deletes both the program and the buffer.
 */
package com.fenriro.sdk.core.gl.draw.debug;

import android.graphics.Color;
import android.opengl.GLES20;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.media.ReleasableObject;

/**
 * OpenGL2 ES Draw rectangle
 * <p>
 * !WARNING!
 * Use only debug mode
 */
public class GLDrawRectSimple implements ReleasableObject {

  private static final String SHADER_VEC =
      "   attribute vec2 a_position;                       \n"
          + "  void main()                                      \n"
          + "  {                                                \n"
          + "     gl_Position =  vec4(a_position, 0.0, 1.0);    \n"
          + "  }                                                \n";
  private static final String SHADER_FRAG =
      "   precision mediump float;                             \n"
          + "  uniform vec4 uColor;                                 \n"
          + "  void main()                                          \n"
          + "  {                                                    \n"
          + "     gl_FragColor = uColor;                            \n"
          + "  }                                                    \n";
  /**
   * Spans -1 to -0.5 on both axes, a quarter of each dimension, so the square covers 1/16 of the
   * viewport at its bottom-left. Corners are in strip order.
   */
  private static final float RECTANGLE_VERTEX[] = {
      -1, -1, 0f,
      -0.5f, -1, 0f,
      -1, -0.5f, 0f,
      -0.5f, -0.5f, 0f,
  };

  /**
   * A single buffer id, holding RECTANGLE_VERTEX.
   */
  private final int mVBO[];
  private final int mProgramHandle;
  private final int mVertexCount;
  private final int mUniformColor;
  private final int mAttributePosition;

  public GLDrawRectSimple() {
    // 12 floats / 3 = 4 vertices.
    mVertexCount = RECTANGLE_VERTEX.length / 3;
    mVBO = new int[1];

    GLES20.glGenBuffers(mVBO.length, mVBO, 0);
    BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);

    mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, SHADER_FRAG);
    BnBGLUtils.checkGlError("Load Program");
    mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
    mUniformColor = GLES20.glGetUniformLocation(mProgramHandle, "uColor");
  }

  public void draw(final int alphaColor) {
    GLES20.glUseProgram(mProgramHandle);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
    // Offset 0 into the bound buffer at a 12-byte stride; the shader's vec2 attribute reads only x
    // and y.
    GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
    GLES20.glEnableVertexAttribArray(mAttributePosition);

    // Set the color
    float red = (float) Color.red(alphaColor) / 255f;
    float green = (float) Color.green(alphaColor) / 255f;
    float blue = (float) Color.blue(alphaColor) / 255f;
    // The alpha byte of alphaColor is dropped, so Color.GREEN draws as (0, 1, 0, 1).
    GLES20.glUniform4f(mUniformColor, red, green, blue, 1.0f);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
    // TRIANGLES 6 points
    // TRIANGLE_STRIP 4 points
    GLES20.glDisableVertexAttribArray(mAttributePosition);
    // Buffer and program are unbound so later draws do not inherit them.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glUseProgram(0);
  }

  @Override
  public void release() {
    GLES20.glDeleteProgram(mProgramHandle);
    GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
  }
}
