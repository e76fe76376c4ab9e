/*
 * Blurs a texture in two passes that share three vertex buffers owned by the outer class: one Pass
 * reads the caller's texture, which may be external, and writes a horizontal blur into a small
 * RenderBuffer, and the other reads that buffer and writes a vertical blur into the caller's
 * framebuffer. The buffer is the only state that changes after construction; draw creates it and
 * release frees it. Every call needs the GL context the object was built in. The nine shader
 * weights sum to 1 (0.2270 + 2 × 0.3865), so a flat colour keeps its brightness.
 */
package com.fenriro.sdk.core.gl.draw;

import android.opengl.GLES20;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.gl.RenderBuffer;

/**
 * Draws a texture blurred with a separable 9-tap Gaussian: the horizontal pass renders into a
 * buffer of a quarter of the draw size, and the vertical pass renders that buffer, scaled up, into
 * the target. Needs a current GL context; the buffer is created on the first draw.
 */
public class GlDrawTextureBlur {

    /**
     * Buffer sides are the draw sides divided by this with integer division and clamped to at
     * least 1, so 1080x1920 gives 270x480 and 3x3 gives 1x1.
     */
    private static final int DOWNSCALE = 4;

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
     * u_step is the distance between two taps in texture coordinates, along the pass direction.
     */
    private static final String SHADER_FRAG =
            "  precision mediump float;                                          \n"
                    + "  varying vec2 v_texCoord;                                          \n"
                    + "  uniform sampler2D s_baseMap;                                      \n"
                    + "  uniform vec2 u_step;                                              \n"
                    + "  void main()                                                       \n"
                    + "  {                                                                 \n"
                    + "     vec4 c = texture2D(s_baseMap, v_texCoord) * 0.2270270270;      \n"
                    + "     c += (texture2D(s_baseMap, v_texCoord + u_step) + texture2D(s_baseMap, v_texCoord - u_step)) * 0.1945945946; \n"
                    + "     c += (texture2D(s_baseMap, v_texCoord + 2.0 * u_step) + texture2D(s_baseMap, v_texCoord - 2.0 * u_step)) * 0.1216216216; \n"
                    + "     c += (texture2D(s_baseMap, v_texCoord + 3.0 * u_step) + texture2D(s_baseMap, v_texCoord - 3.0 * u_step)) * 0.0540540541; \n"
                    + "     c += (texture2D(s_baseMap, v_texCoord + 4.0 * u_step) + texture2D(s_baseMap, v_texCoord - 4.0 * u_step)) * 0.0162162162; \n"
                    + "     gl_FragColor = c;                                             \n"
                    + "  }                                                                 \n";

    /**
     * Drawn as a triangle strip of RECTANGLE_VERTEX.length / 3 = 4 vertices.
     */
    private static final float[] RECTANGLE_VERTEX = {
            -1, -1, 0,
            1, -1, 0,
            -1, 1, 0,
            1, 1, 0};

    /**
     * Used by the vertical pass and by an unflipped horizontal pass.
     */
    private static final float[] RECTANGLE_TEXTURE = {
            0, 1,
            1, 1,
            0, 0,
            1, 0};

    /**
     * Mirrors RECTANGLE_TEXTURE vertically; the horizontal pass uses it when flipVertical is true.
     */
    private static final float[] RECTANGLE_TEXTURE_SWAP = {
            0, 0,
            1, 0,
            0, 1,
            1, 1};

    /**
     * Affects only the horizontal pass, the only one that samples the caller's texture.
     */
    private final boolean mExternalTexture;
    /**
     * Fixes both the buffer size and the tap spacing, so a target of another size needs a new
     * instance.
     */
    private final int mDrawWidth;
    private final int mDrawHeight;
    /**
     * Index 0 holds positions, 1 texture coordinates, 2 the flipped texture coordinates.
     */
    private final int[] mVBO = new int[3];
    private final Pass mHorizontalPass;
    private final Pass mVerticalPass;

    /**
     * Null until the first draw and again after release, so a draw after release creates a new
     * buffer.
     */
    private RenderBuffer mBuffer;

    /**
     * @param externalTexture the textures given to draw are GL_TEXTURE_EXTERNAL_OES
     * @param drawWidth       width of the target's viewport
     * @param drawHeight      height of the target's viewport
     */
    public GlDrawTextureBlur(final boolean externalTexture, final int drawWidth, final int drawHeight) {
        mExternalTexture = externalTexture;
        mDrawWidth = drawWidth;
        mDrawHeight = drawHeight;

        GLES20.glGenBuffers(mVBO.length, mVBO, 0);
        BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);
        BnBGLUtils.loadBufferData(mVBO[1], RECTANGLE_TEXTURE);
        BnBGLUtils.loadBufferData(mVBO[2], RECTANGLE_TEXTURE_SWAP);

        // The external variant adds the extension line and swaps the sampler type; the vertical
        // pass always samples the buffer's plain 2D texture.
        final String fragment = externalTexture
                ? "#extension GL_OES_EGL_image_external : require\n"
                + SHADER_FRAG.replace("sampler2D s_baseMap", "samplerExternalOES s_baseMap")
                : SHADER_FRAG;
        mHorizontalPass = new Pass(fragment);
        mVerticalPass = new Pass(SHADER_FRAG);
        BnBGLUtils.checkGlError("Load Blur Program");
    }

    /**
     * Draws the blurred texture over the whole viewport of renderTarget.
     *
     * @param percent       blur radius, in percent of the smaller side of the draw size
     * @param vertexMatrix  placement of the texture in the target, as for GLDrawTextureRGB
     * @param textureMatrix transform of the texture coordinates
     */
    public void draw(final int texture, final int renderTarget, final float percent, final boolean flipVertical,
                     final float[] vertexMatrix, final float[] textureMatrix) {
        // The buffer is made in whatever context is current at the first draw.
        if (mBuffer == null) {
            mBuffer = RenderBuffer.prepareFrameBuffer(
                    Math.max(1, mDrawWidth / DOWNSCALE), Math.max(1, mDrawHeight / DOWNSCALE));
        }
        // Four tap steps on each side of the centre span the radius.
        final float radius = Math.max(0f, percent) / 100f * Math.min(mDrawWidth, mDrawHeight);
        // For percent 5 and a 1080x1920 draw size, radius = 0.05 × 1080 = 54 px and step = 13.5
        // px, which becomes u_step 0.0125 horizontally and about 0.00703 vertically. A negative
        // percent clamps to 0, so all taps hit one texel and the weights reproduce the input
        // unblurred.
        final float step = radius / 4f;

        // The viewport must match the buffer, otherwise only part of the quad would land in it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mBuffer.getFrameBufferId());
        GLES20.glViewport(0, 0, mBuffer.getWidth(), mBuffer.getHeight());
        // Clears with the current clear colour, so areas the vertexMatrix leaves uncovered hold no
        // pixels from an earlier frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mHorizontalPass.draw(texture, mExternalTexture, flipVertical, step / mDrawWidth, 0f,
                vertexMatrix, textureMatrix);

        // The target stays bound after draw returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget);
        // Overwrites the caller's viewport with the full draw size and does not restore it.
        GLES20.glViewport(0, 0, mDrawWidth, mDrawHeight);
        // The buffer already holds the frame the right way up.
        mVerticalPass.draw(mBuffer.getTextureId(), false, false, 0f, step / mDrawHeight,
                BnBGLUtils.getIdentityMatrix(), BnBGLUtils.getIdentityMatrix());
    }

    /**
     * Frees the programs, the shared vertex buffers and the render buffer, with the creating
     * context current.
     */
    public void release() {
        mHorizontalPass.release();
        mVerticalPass.release();
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
        if (mBuffer != null) {
            mBuffer.release();
            mBuffer = null;
        }
    }

    /**
     * Inner, not static, so each pass binds the outer mVBO buffers instead of owning its own.
     */
    private final class Pass {
        private final int mProgramHandle;
        private final int mAttributePosition;
        private final int mAttributeTextureCoord;
        private final int mUniformVertexMatrix;
        private final int mUniformTextureMatrix;
        private final int mUniformSampler;
        private final int mUniformStep;

        /**
         * Attribute and uniform locations are looked up once and reused on every draw.
         */
        Pass(final String fragmentShader) {
            mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, fragmentShader);
            mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
            mAttributeTextureCoord = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoord");
            mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
            mUniformTextureMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uTextureMatrix");
            mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "s_baseMap");
            mUniformStep = GLES20.glGetUniformLocation(mProgramHandle, "u_step");
        }

        void draw(final int texture, final boolean external, final boolean swapUvs, final float stepX, final float stepY,
                  final float[] vertexMatrix, final float[] textureMatrix) {
            GLES20.glUseProgram(mProgramHandle);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
            GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
            GLES20.glEnableVertexAttribArray(mAttributePosition);

            // Picks the flipped texture coordinates when swapUvs is true.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
            GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
            GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

            GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
            GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);
            // Only one component is non-zero per pass, which sets the blur direction.
            GLES20.glUniform2f(mUniformStep, stepX, stepY);
            // Samples from unit 0; the external flag says whether the texture is
            // GL_TEXTURE_EXTERNAL_OES.
            BnBGLUtils.setupSampler(0, mUniformSampler, texture, external);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, RECTANGLE_VERTEX.length / 3);

            // Attribute arrays, the array buffer and the program are unbound so later drawers do
            // not inherit them.
            GLES20.glDisableVertexAttribArray(mAttributePosition);
            GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glUseProgram(0);
        }

        void release() {
            GLES20.glDeleteProgram(mProgramHandle);
        }
    }
}
