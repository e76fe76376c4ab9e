/*
 * Draws a texture as a quad with OpenGL ES 2.0, taking the output alpha from the red channel of a
 * second, mask texture. The constructor uploads the quad and two UV sets to buffers, creates a 1x1
 * white mask texture and builds the program. Every draw overload ends in the array draw, which
 * puts the base image on unit 0 and the mask on unit 1 and draws a four-vertex strip. Overloads
 * without a mask pass the white mask, giving fully opaque output. All calls need a current GL
 * context, and release frees the buffers, program and mask texture.
 */
package com.fenriro.sdk.core.gl.draw;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.media.ReleasableObject;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draw textures in specified shape
 */
public class GLDrawTextureRGBA implements ReleasableObject, TextureDrawer, TextureDrawerFormat {

    private static final float DEPTH = 0.0f;

    /**
     * Default vertexShader
     */
    private static final String SHADER_VEC =
            "   uniform mat4 uTextureMatrix;                     \n" +
                    "  uniform mat4 uVertexMatrix;                      \n" +
                    "  attribute vec4 a_position;                       \n" +
                    "  attribute vec2 a_texCoord;                       \n" +
                    "  varying vec2 v_texCoord;                         \n" +
                    "  varying vec2 v_shapeMaskTexCoord;                \n" +
                    "  void main()                                      \n" +
                    "  {                                                \n" +
                    "     gl_Position = uVertexMatrix * a_position;     \n" +
                    "     vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);   \n" +
                    "     v_texCoord = (uTextureMatrix * texCoord).xy;  \n" +
                    "     v_shapeMaskTexCoord = texCoord.xy;            \n" +
                    "  }                                                \n";

    /**
     * Default fragment shader
     */
    private static final String SHADER_FRAG =
            "   precision mediump float;                              \n" +
                    "  varying vec2 v_texCoord;                              \n" +
                    "  varying vec2 v_shapeMaskTexCoord;                     \n" +
                    "  uniform sampler2D s_baseMap;                          \n" +
                    "  uniform sampler2D s_alpha;                            \n" +
                    "  void main()                                           \n" +
                    "  {                                                     \n" +
                    "     float alpha = texture2D(s_alpha, v_shapeMaskTexCoord).r;            \n" +
                    "     gl_FragColor = vec4(texture2D(s_baseMap, v_texCoord).rgb, alpha);   \n" +
                    "  }                                                                      \n";

    /**
     * Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), covering
     * clip space -1..1 under an identity vertex matrix.
     */
    private static final float RECTANGLE_VERTEX[] = {
            -1, -1, DEPTH,
            +1, -1, DEPTH,
            -1, +1, DEPTH,
            +1, +1, DEPTH};

    /**
     * Paired with vertex rows by index: bottom-left samples (0,1) and top-left samples (0,0), so
     * row t=0 lands at the top.
     */
    private static final float RECTANGLE_TEXTURE[] = {
            0, 1,
            1, 1,
            0, 0,
            1, 0};

    /**
     * t inverted, so row t=0 lands at the bottom; chosen when swapUvs is true.
     */
    private static final float RECTANGLE_TEXTURE_SWAP[] = {
            0, 0,
            1, 0,
            0, 1,
            1, 1
    };

    /**
     * Buffer ids: [0] positions, [1] normal UVs, [2] swapped UVs.
     */
    private final int mVBO[];

    /**
     * Id of the 1x1 white mask, owned by this drawer and deleted in release.
     */
    private final int[] mWhiteMask;

    /**
     * Affects the base image only; both mask setupSampler calls pass false, so the mask is sampled
     * as sampler2D.
     */
    private final boolean mExternalTexture;

    private final int mProgramHandle;
    private final int mAttributePosition;
    private final int mAttributeTextureCoord;
    private final int mUniformVertexMatrix;
    private final int mUniformTextureMatrix;
    /**
     * [0] s_baseMap and [1] s_alpha, bound to texture units 0 and 1 in draw and drawRect.
     */
    private final int[] mUniformSamplers;

    private final float[] mIdentityMatrix;

    private final int mVertexCount;

    /**
     * Create texture drawer
     *
     * @param externalTexture true to sample the base image with samplerExternalOES instead of sampler2D
     */
    public GLDrawTextureRGBA(boolean externalTexture) {
        // 12 floats / 3 components = 4 vertices.
        mVertexCount = RECTANGLE_VERTEX.length / 3;

        // Serves as both matrices for the overloads that take none, leaving positions and UVs
        // unchanged.
        mIdentityMatrix = new float[16];
        Matrix.setIdentityM(mIdentityMatrix, 0);

        mVBO = new int[3];
        // Buffers, the mask texture and the program all need a current GL context on this thread.
        GLES20.glGenBuffers(mVBO.length, mVBO, 0);
        BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);
        BnBGLUtils.loadBufferData(mVBO[1], RECTANGLE_TEXTURE);
        BnBGLUtils.loadBufferData(mVBO[2], RECTANGLE_TEXTURE_SWAP);

        // 1x1 opaque mask used when only the base image is given.
        mWhiteMask = new int[1];
        GLES20.glGenTextures(1, mWhiteMask, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWhiteMask[0]);
        // The explicit NEAREST min filter matters: the default minification filter uses mipmaps,
        // which this texture lacks. An incomplete texture samples as black, which would give alpha
        // 0 everywhere.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        ByteBuffer whitePixel = ByteBuffer.allocateDirect(1);
        // position(0) after put, so glTexImage2D reads the byte from the start.
        whitePixel.put((byte) 0xFF).position(0);
        // With LUMINANCE, byte 0xFF samples as r=g=b=1.0, so the shader's .r read gives alpha 1.0.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, whitePixel);
        // Unbinds so later texture calls elsewhere don't modify the mask.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Read through the overridable getShaderFrag, so the rewrite below also runs on a
        // subclass's source.
        String fragmentShader = getShaderFrag();
        if (externalTexture) {
            // Only the base-map declaration is rewritten, so s_alpha stays a sampler2D and the
            // mask can be an ordinary texture. A subclass shader must contain the exact text
            // "sampler2D s_baseMap" for the match to happen. #extension must come first in GLSL
            // ES, hence the prepend.
            fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
                    + fragmentShader.replace("sampler2D s_baseMap", "samplerExternalOES s_baseMap");
        }
        mExternalTexture = externalTexture;

        mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, fragmentShader);
        BnBGLUtils.checkGlError("Load Program");

        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
        mAttributeTextureCoord = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoord");
        mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
        mUniformTextureMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uTextureMatrix");
        // The order must match the unit indices passed to setupSampler in the draw methods.
        mUniformSamplers = new int[]{
                GLES20.glGetUniformLocation(mProgramHandle, "s_baseMap"),
                GLES20.glGetUniformLocation(mProgramHandle, "s_alpha")
        };
    }

    /**
     * Draw texture in full screen.
     * Use if only one texture
     *
     * @param texture2D texture image id.
     */
    public void draw(int texture2D) {
        // Passes through the overload that adds the white mask, so the output is fully opaque.
        draw(false, texture2D, mIdentityMatrix, mIdentityMatrix);
    }

    /**
     * Draw texture in full screen.
     *
     * @param texture2D texture image id.
     */
    public void draw(boolean swapUvs, int texture2D) {
        draw(swapUvs, texture2D, mIdentityMatrix, mIdentityMatrix);
    }

    /**
     * Draw texture
     *
     * @param image        texture image id.
     * @param vertexMatrix GL_PROJECTION matrix
     * @param textureMatrix texture tranform matrix
     */
    public void draw(int image, float[] vertexMatrix, float[] textureMatrix) {
        draw(false, image, vertexMatrix, textureMatrix);
    }

    public void draw(boolean swapUvs, int image, float[] vertexMatrix, float[] textureMatrix) {
        // The white mask gives alpha 1.0 at every fragment, so the base image shows fully opaque.
        draw(swapUvs, new int[]{image, mWhiteMask[0]}, vertexMatrix, textureMatrix);
    }

    public void draw(final boolean swapUvs, final int image, int maskImage, final float[] vertexMatrix, final float[] textureMatrix) {
        // maskImage is sampled as a normal 2D texture, and only its red channel is used as alpha.
        draw(swapUvs, new int[]{image, maskImage}, vertexMatrix, textureMatrix);
    }

    @Override
    public void draw(final boolean swapUvs, final int[] images, final float[] vertexMatrix, final float[] textureMatrix) {

        // The program must be current before the glUniform calls, which write to the current
        // program.
        GLES20.glUseProgram(mProgramHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        // Stride 12 = 3 floats × 4 bytes. The 0 is a byte offset into the bound buffer.
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(mAttributePosition);

        // swapUvs flips the UVs for both base image and mask, since the mask coordinates derive
        // from the same attribute.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
        // Stride 8 = 2 floats × 4 bytes.
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        // The texture matrix moves only v_texCoord. The vertex shader passes the untransformed UVs
        // as v_shapeMaskTexCoord, so the mask stays fixed to the quad while the base image can be
        // cropped or rotated.
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);

        // images needs at least two ids: [0] base on unit 0, [1] mask on unit 1. Ids beyond those
        // are ignored.
        BnBGLUtils.setupSampler(0, mUniformSamplers[0], images[0], mExternalTexture);
        BnBGLUtils.setupSampler(1, mUniformSamplers[1], images[1], false);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
        // Resetting the buffer and program to 0 means a later client-side pointer, as in drawRect,
        // isn't read as an offset into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Draw texture
     *
     * @param vertexBuffer Rect data
     * @param texture2D    texture image id.
     * @param texture      alpha chanel texture id.
     * @param vertexMatrix GL_PROJECTION matrix
     * @param textureMatrix texture tranform matrix
     */
    public void drawRect(final FloatBuffer vertexBuffer, final int texture2D, final int texture,
                         final boolean swapUvs,
                         final float[] vertexMatrix, final float[] textureMatrix) {
        GLES20.glUseProgram(mProgramHandle);

        // Positions come from a direct FloatBuffer in client memory, rewound so GL reads from
        // element 0. It must hold at least 12 floats in strip order. It is only read as client
        // memory while no GL_ARRAY_BUFFER is bound, which holds after draw or drawRect finish.
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer.rewind());
        GLES20.glEnableVertexAttribArray(mAttributePosition);

        // UVs still come from the stored buffer, pairing with the caller's vertices by index.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);

        BnBGLUtils.setupSampler(0, mUniformSamplers[0], texture2D, mExternalTexture);
        // texture is the mask: its red channel becomes alpha.
        BnBGLUtils.setupSampler(1, mUniformSamplers[1], texture, false);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    @Override
    public void release() {
        // Needs the same GL context current. No draw may follow on this instance.
        GLES20.glDeleteProgram(mProgramHandle);
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
        GLES20.glDeleteTextures(mWhiteMask.length, mWhiteMask, 0);
    }

    /**
     * A subclass's source must keep s_baseMap, s_alpha and both varyings, since the constructor
     * and vertex shader use those names.
     */
    protected String getShaderFrag() {
        return SHADER_FRAG;
    }

    @Override
    public void draw(int colorFormat, boolean swapUvs, int[] images, float[] vertexMatrix, float[] textureMatrix) {
        // colorFormat is ignored; every format draws the same way.
        draw(swapUvs, images, vertexMatrix, textureMatrix);
    }
}
