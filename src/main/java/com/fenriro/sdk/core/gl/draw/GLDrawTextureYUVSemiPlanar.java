package com.fenriro.sdk.core.gl.draw;

import android.opengl.GLES20;

import com.fenriro.sdk.core.gl.BnBGLUtils;

/**
 * Draws a semi-planar YUV 4:2:0 frame held in two textures: the Y plane as a single channel and
 * the chroma plane as two channels at half size (as FrameBundle and MediaGLUtils upload them).
 * Needs a current GL context.
 */
public class GLDrawTextureYUVSemiPlanar implements TextureDrawer {

    private static final String SHADER_VEC =
            "  uniform mat4 uTextureMatrix;                     \n"
                    + "  uniform mat4 uVertexMatrix;                      \n"
                    + "  attribute vec4 a_position;                       \n"
                    + "  attribute vec2 a_texCoord;                       \n"
                    + "  varying vec2 v_texCoord;                         \n"
                    + "  void main()                                      \n"
                    + "  {                                                \n"
                    + "     gl_Position = uVertexMatrix * a_position;     \n"
                    + "     v_texCoord = (uTextureMatrix * vec4(a_texCoord, 0.0, 1.0)).xy; \n"
                    + "  }                                                \n";

    /**
     * BT.601 video range: Y in 16..235 and chroma in 16..240.
     */
    static final String YUV_TO_RGB =
            "  vec3 yuv2rgb(float y, float u, float v)                              \n"
                    + "  {                                                               \n"
                    + "     y = 1.1643 * (y - 0.0625);                                   \n"
                    + "     u = u - 0.5;                                                 \n"
                    + "     v = v - 0.5;                                                 \n"
                    + "     return vec3(y + 1.5958 * v,                                  \n"
                    + "                 y - 0.39173 * u - 0.81290 * v,                   \n"
                    + "                 y + 2.017 * u);                                  \n"
                    + "  }                                                               \n";

    private static String semiPlanarShader(final boolean vuOrder) {
        return "  precision mediump float;                                      \n"
                + "  varying vec2 v_texCoord;                                      \n"
                + "  uniform sampler2D s_texY;                                     \n"
                + "  uniform sampler2D s_texC;                                     \n"
                + YUV_TO_RGB
                + "  void main()                                                   \n"
                + "  {                                                             \n"
                + "     float y = texture2D(s_texY, v_texCoord).r;                 \n"
                + "     vec2 c = texture2D(s_texC, v_texCoord).rg;                 \n"
                + (vuOrder
                ? "     gl_FragColor = vec4(yuv2rgb(y, c.y, c.x), 1.0);            \n"
                : "     gl_FragColor = vec4(yuv2rgb(y, c.x, c.y), 1.0);            \n")
                + "  }                                                             \n";
    }

    /**
     * Triangle-strip quad covering clip space: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] RECTANGLE_VERTEX = {
            -1, -1, 0,
            1, -1, 0,
            -1, 1, 0,
            1, 1, 0};

    /**
     * v is 1 at the bottom, so texture row 0 (the first row uploaded) is at the top.
     */
    private static final float[] RECTANGLE_TEXTURE = {
            0, 1,
            1, 1,
            0, 0,
            1, 0};

    private static final float[] RECTANGLE_TEXTURE_SWAP = {
            0, 0,
            1, 0,
            0, 1,
            1, 1};

    private final int[] mVBO = new int[3];
    private final int mProgramHandle;
    private final int mAttributePosition;
    private final int mAttributeTextureCoord;
    private final int mUniformVertexMatrix;
    private final int mUniformTextureMatrix;
    private final int[] mUniformSamplers;

    /**
     * @param vuOrder true when the chroma texture holds V in its first channel and U in its
     *                second (NV21, as the camera frames are copied), false for U then V (NV12)
     */
    public GLDrawTextureYUVSemiPlanar(final boolean vuOrder) {
        this(semiPlanarShader(vuOrder), "s_texY", "s_texC");
    }

    /**
     * For another layout: the fragment shader samples one texture per sampler name, texture i
     * on unit i, with the coordinates in v_texCoord.
     */
    GLDrawTextureYUVSemiPlanar(final String fragmentShader, final String... samplerNames) {
        GLES20.glGenBuffers(mVBO.length, mVBO, 0);
        BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);
        BnBGLUtils.loadBufferData(mVBO[1], RECTANGLE_TEXTURE);
        BnBGLUtils.loadBufferData(mVBO[2], RECTANGLE_TEXTURE_SWAP);

        mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, fragmentShader);
        BnBGLUtils.checkGlError("Load YUV Program");

        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
        mAttributeTextureCoord = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoord");
        mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
        mUniformTextureMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uTextureMatrix");
        mUniformSamplers = new int[samplerNames.length];
        for (int i = 0; i < samplerNames.length; i++) {
            mUniformSamplers[i] = GLES20.glGetUniformLocation(mProgramHandle, samplerNames[i]);
        }
    }

    /**
     * @param images the Y texture, then the chroma texture
     */
    @Override
    public void draw(final boolean swapUvs, final int[] images, final float[] vertexMatrix, final float[] textureMatrix) {
        GLES20.glUseProgram(mProgramHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(mAttributePosition);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);

        for (int i = 0; i < mUniformSamplers.length; i++) {
            BnBGLUtils.setupSampler(i, mUniformSamplers[i], images[i], false);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, RECTANGLE_VERTEX.length / 3);

        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
    }
}
