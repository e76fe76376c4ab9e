/*
 * Packs an RGBA texture into planar YUV 4:2:0 bytes on the GPU and reads them back into a caller's
 * buffer. The constructor needs a current GL context; it sizes an offscreen framebuffer, uploads a
 * full-screen quad and compiles the shader. convert then draws three passes into that framebuffer,
 * Y, U and V, each with its own coefficients, sample step and viewport, and reads the whole
 * framebuffer back with glReadPixels. getWidth and getHeight report the source frame size. release
 * frees the framebuffer, program and buffers, after which convert must not be called.
 */
package com.fenriro.sdk.ve.render;

import android.opengl.GLES20;
import android.util.Size;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.RenderBuffer;
import com.fenriro.sdk.core.media.ReleasableObject;

import java.nio.ByteBuffer;

/**
 * Converts an RGBA texture to planar YUV 4:2:0. Each output RGBA pixel holds four consecutive
 * components of a plane, so the Y plane is w/4 pixels wide and the U and V planes are w/8 pixels
 * wide each, placed side by side below the Y plane.
 */
public class YUVConverter implements ReleasableObject {
    /**
     * Full-screen quad in clip space, ordered for a triangle strip; convert draws it once per
     * plane and the viewport decides where it lands.
     */
    private static final float[] RECTANGLE_VERTEX = {
            -1.0f, -1.0f, 0.0f, // bottom left
            1.0f, -1.0f, 0.0f,  // bottom right
            -1.0f, 1.0f, 0.0f,  // top left
            1.0f, 1.0f, 0.0f    // top right
    };
    /**
     * Bottom vertices take v = 1 and top vertices take v = 0, which flips the sampled image
     * vertically relative to the positions above.
     */
    private static final float[] RECTANGLE_TEXTURE_UV = {
            0.0f, 1.0f,     // bottom left
            1.0f, 1.0f,     // bottom right
            0.0f, 0.0f,     // top left
            1.0f, 0.0f      // top right
    };
    // RGB weights of each component; the last value is the offset added to the result
    private static final float[] yCoeffs = {
            0.256788f, 0.504129f, 0.0979059f, 0.0627451f};
    /**
     * U row: the three RGB weights sum to exactly zero (-0.148223 - 0.290993 + 0.439216), so a
     * gray pixel yields just the offset.
     */
    private static final float[] uCoeffs = {
            -0.148223f, -0.290993f, 0.439216f, 0.501961f};
    /**
     * V row: the weights sum to about zero (0.439216 - 0.367788 - 0.0714274 ≈ 0), so gray again
     * maps to the offset.
     */
    private static final float[] vCoeffs = {
            0.439216f, -0.367788f, -0.0714274f, 0.501961f};
    private static final String SHADER_VEC = "   uniform mat4 uVertexMatrix;                     \n" +
            "  uniform mat4 uTexMatrix;                        \n" +
            "  attribute vec4 a_position;                      \n" +
            "  attribute vec2 a_texCoord;                      \n" +
            "  varying vec2 tc;                                \n" +
            "  void main()                                     \n" +
            "  {                                               \n" +
            "     gl_Position = uVertexMatrix * a_position;    \n" +
            "     vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);  \n" +
            "     tc = (uTexMatrix * texCoord).xy;             \n" +
            "  }                                               \n";
    /**
     * Each fragment samples four texels one xUnit apart, centred on tc at offsets -1.5, -0.5, +0.5
     * and +1.5. It stores the four plane values in r, g, b and a, so one RGBA output pixel carries
     * four consecutive bytes of a plane.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;  \n" +
                    " uniform vec2 xUnit;    \n" +
                    " varying vec2 tc;       \n" +
                    " uniform vec4 coeffs;   \n" +
                    " uniform sampler2D s_baseMap;  \n" +
                    " void main() {\n" + //rgba only
                    "  gl_FragColor.r = coeffs.a + dot(coeffs.rgb,\n" +
                    "      texture2D(s_baseMap, tc - 1.5 * xUnit).rgb);\n" +
                    "  gl_FragColor.g = coeffs.a + dot(coeffs.rgb,\n" +
                    "      texture2D(s_baseMap, tc - 0.5 * xUnit).rgb);\n" +
                    "  gl_FragColor.b = coeffs.a + dot(coeffs.rgb,\n" +
                    "      texture2D(s_baseMap, tc + 0.5 * xUnit).rgb);\n" +
                    "  gl_FragColor.a = coeffs.a + dot(coeffs.rgb,\n" +
                    "      texture2D(s_baseMap, tc + 1.5 * xUnit).rgb);\n" +
                    "}\n";
    private final Size mFrameSizeYUV;
    private final Size mFrameSizeY;
    private final Size mFrameSizeUV;
    private final Size mFrameSize;
    private final RenderBuffer mFrameBufferYUV;
    private final int[] mVBO;
    private final int mProgramHandle;
    private final int mAttributePosition;
    private final int mAttributeTextureCoord;
    private final int mUniformVertexMatrix;
    private final int mUniformTextureMatrix;
    private final int mUniformSampler;
    private final int xUnitLoc;
    private final int coeffsLoc;
    private final int mVertexCount;

    public YUVConverter(int frameWidth, int frameHeight) {
        // Width rounded up to a multiple of 8; height holds the Y plane plus the U/V row below it
        mFrameSizeYUV = new Size(((frameWidth + 7) & ~7) / 4, frameHeight + frameHeight / 2);
        // The Y pass covers w/4 x h pixels and each chroma pass covers w/8 x h/2. For 1280x720
        // that is 320x720 and 160x360 inside a 320x1080 framebuffer, whose 320*1080*4 = 1,382,400
        // bytes equal 1280*720*1.5.
        mFrameSizeY = new Size(frameWidth / 4, frameHeight);
        mFrameSizeUV = new Size(frameWidth / 8, frameHeight / 2);
        mFrameSize = new Size(frameWidth, frameHeight);
        mFrameBufferYUV = RenderBuffer.prepareFrameBuffer(mFrameSizeYUV.getWidth(), mFrameSizeYUV.getHeight());
        mVBO = BnBGLUtils.setupVertexTextureBuffers(RECTANGLE_VERTEX, RECTANGLE_TEXTURE_UV);
        mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, FRAGMENT_SHADER);
        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
        mAttributeTextureCoord = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoord");
        mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
        mUniformTextureMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "s_baseMap");
        xUnitLoc = GLES20.glGetUniformLocation(mProgramHandle, "xUnit");
        coeffsLoc = GLES20.glGetUniformLocation(mProgramHandle, "coeffs");
        // 12 floats at 3 per vertex give 4 vertices.
        mVertexCount = RECTANGLE_VERTEX.length / 3;
        BnBGLUtils.checkGlError("YUVConverter.create");
    }

    /**
     * Must run with the GL context that created this object current. outBuffer must hold the whole
     * packed framebuffer at 4 bytes per pixel (1,382,400 bytes for 1280x720), because glReadPixels
     * writes that many. Both matrices are column-major 4x4 arrays passed straight to the shader.
     */
    void convert(int inTextureId,
                 ByteBuffer outBuffer,
                 float[] vertexMatrix,
                 float[] textureMatrix) {
        // Render.
        GLES20.glUseProgram(mProgramHandle);
        // mVBO[0] feeds positions at 3 floats (12 bytes) per vertex; mVBO[1] feeds texture
        // coordinates at 2 floats (8 bytes) per vertex.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(mAttributePosition);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[1]);
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);
        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);
        BnBGLUtils.setupSampler(0, mUniformSampler, inTextureId, false);
        // All three passes draw into the same offscreen framebuffer; only the viewport changes
        // between them, and each pass fully covers its own viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferYUV.getFrameBufferId());
        //render y
        GLES20.glUniform4fv(coeffsLoc, 1, yCoeffs, 0);
        // textureMatrix[0] and [1] form the first column, the texture-space step for one unit of
        // x; dividing by the frame width turns it into one source pixel. With an identity matrix
        // and width 1280, xUnit = (1/1280, 0).
        GLES20.glUniform2f(xUnitLoc, textureMatrix[0] / mFrameSize.getWidth(), textureMatrix[1] / mFrameSize.getWidth());
        GLES20.glViewport(0, 0, mFrameSizeY.getWidth(), mFrameSizeY.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        // render u
        GLES20.glUniform4fv(coeffsLoc, 1, uCoeffs, 0);
        // Chroma is halved horizontally, so the step is two source pixels and the four samples of
        // one fragment span eight source pixels. Rows are halved by the half-height viewport
        // instead.
        GLES20.glUniform2f(xUnitLoc,
                textureMatrix[0] * 2 / mFrameSize.getWidth(),
                textureMatrix[1] * 2 / mFrameSize.getWidth());
        // U goes to the left half of the rows above the Y plane. Because glReadPixels starts at
        // row 0, the Y plane comes first in outBuffer. Each following row then holds w/2 bytes of
        // U followed by w/2 bytes of V.
        GLES20.glViewport(0, mFrameSizeY.getHeight(), mFrameSizeUV.getWidth(), mFrameSizeUV.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        // render v
        GLES20.glUniform4fv(coeffsLoc, 1, vCoeffs, 0);
        GLES20.glUniform2f(xUnitLoc,
                textureMatrix[0] * 2 / mFrameSize.getWidth(),
                textureMatrix[1] * 2 / mFrameSize.getWidth());
        // V takes the right half of the same rows, starting at x = w/8.
        GLES20.glViewport(mFrameSizeUV.getWidth(), mFrameSizeY.getHeight(), mFrameSizeUV.getWidth(), mFrameSizeUV.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        // Extract pixels into YUV plane.
        GLES20.glReadPixels(0, 0, mFrameSizeYUV.getWidth(), mFrameSizeYUV.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outBuffer);
        // Unbind framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Cleanup
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
        BnBGLUtils.checkGlError("YUVConverter.convert");
    }

    /**
     * Returns the width of the source frame, not of the packed framebuffer: 1280 rather than 320
     * in the example above.
     */
    public int getWidth() {
        return mFrameSize.getWidth();
    }

    public int getHeight() {
        return mFrameSize.getHeight();
    }

    @Override
    public void release() {
        // Deletes the GL objects made in the constructor, so the same context must be current.
        mFrameBufferYUV.release();
        GLES20.glDeleteProgram(mProgramHandle);
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
    }
}
