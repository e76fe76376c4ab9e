/*
 * Draws one texture as a quad with OpenGL ES 2.0. The constructor uploads a fixed quad and two
 * texture-coordinate sets into buffers and builds a shader program. Every draw overload ends in
 * the array-based draw, which binds the program, buffers, matrices and sampler, draws a
 * four-vertex triangle strip and then unbinds. drawRect takes positions from a caller's buffer
 * instead of the stored quad. The constructor and all draws need a current GL context on the
 * calling thread, and release frees the GL objects, after which the instance can't draw.
 */
package com.fenriro.sdk.core.gl.draw;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.media.ReleasableObject;

import java.nio.FloatBuffer;

/**
 * Draw textures in specified shape
 */
public class GLDrawTextureRGB implements ReleasableObject, TextureDrawer, TextureDrawerFormat {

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
                    "  void main()                                      \n" +
                    "  {                                                \n" +
                    "     gl_Position = uVertexMatrix * a_position;     \n" +
                    "     vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);   \n" +
                    "     v_texCoord = (uTextureMatrix * texCoord).xy;  \n" +
                    "  }                                                \n";

    /**
     * Default fragment shader
     */
    private static final String SHADER_FRAG =
            "   precision mediump float;                             \n" +
                    "  varying vec2 v_texCoord;                             \n" +
                    "  uniform sampler2D s_baseMap;                         \n" +
                    "  void main()                                          \n" +
                    "  {                                                    \n" +
                    "     gl_FragColor = texture2D(s_baseMap, v_texCoord);  \n" +
                    "  }                                                    \n";

    /**
     * Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), so the two
     * triangles cover clip space from -1 to 1 when the vertex matrix is identity.
     */
    private static final float RECTANGLE_VERTEX[] = {
            -1, -1, DEPTH,
            +1, -1, DEPTH,
            -1, +1, DEPTH,
            +1, +1, DEPTH};

    /**
     * Paired with the vertex rows by index: bottom-left samples (0,1) and top-left samples (0,0),
     * so texture row t=0 lands at the top of the quad.
     */
    private static final float RECTANGLE_TEXTURE[] = {
            0, 1,
            1, 1,
            0, 0,
            1, 0};

    /**
     * Same corners with t inverted, so row t=0 lands at the bottom; chosen when swapUvs is true.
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
     * Kept so every draw passes the matching sampler type to setupSampler.
     */
    private final boolean mExternalTexture;

    /**
     * Program and locations are looked up once here and reused on every draw.
     */
    private final int mProgramHandle;
    private final int mAttributePosition;
    private final int mAttributeTextureCoord;
    private final int mUniformVertexMatrix;
    private final int mUniformTextureMatrix;
    private final int mUniformSampler;

    private final float[] mIdentityMatrix;

    private final int mVertexCount;

    /**
     * Create texture drawer
     *
     * @param externalTexture true to sample with samplerExternalOES instead of sampler2D
     */
    public GLDrawTextureRGB(boolean externalTexture) {
        // 12 floats / 3 components = 4 vertices for the strip.
        mVertexCount = RECTANGLE_VERTEX.length / 3;

        // Used as both vertex and texture matrix by the overloads that take no matrices, so
        // positions and UVs pass through unchanged.
        mIdentityMatrix = new float[16];
        Matrix.setIdentityM(mIdentityMatrix, 0);

        mVBO = new int[3];
        // Creating buffers and the program needs a current GL context on this thread.
        GLES20.glGenBuffers(mVBO.length, mVBO, 0);
        BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);
        BnBGLUtils.loadBufferData(mVBO[1], RECTANGLE_TEXTURE);
        BnBGLUtils.loadBufferData(mVBO[2], RECTANGLE_TEXTURE_SWAP);

        // Read through the overridable getShaderFrag, so the external rewrite below also applies
        // to a subclass's source.
        String fragment = getShaderFrag();
        if (externalTexture) {
            // The directive goes first because GLSL ES requires #extension before other code. The
            // replace turns every sampler2D declaration into samplerExternalOES, and texture2D
            // lookups on it stay valid under that extension.
            fragment = "#extension GL_OES_EGL_image_external : require\n"
                    + fragment.replace("sampler2D", "samplerExternalOES");
        }
        mExternalTexture = externalTexture;

        mProgramHandle = BnBGLUtils.loadProgram(SHADER_VEC, fragment);
        BnBGLUtils.checkGlError("Load Program");

        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "a_position");
        mAttributeTextureCoord = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoord");
        mUniformVertexMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uVertexMatrix");
        mUniformTextureMatrix = GLES20.glGetUniformLocation(mProgramHandle, "uTextureMatrix");
        mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "s_baseMap");
    }

    /**
     * Draw texture in full screen.
     * Use if only one texture
     *
     * @param texture2D texture image id.
     */
    public void draw(int texture2D) {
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

    public void draw(final boolean swapUvs, final int image, final float[] vertexMatrix, final float[] textureMatrix) {
        // Wraps the id in a one-element array; the array draw reads only images[0].
        draw(swapUvs, new int[]{image}, vertexMatrix, textureMatrix);
    }

   @Override
   public void draw(final boolean swapUvs, final int[] images, final float[] vertexMatrix, final float[] textureMatrix) {

        // The program must be current before the glUniform calls below, which write to the current
        // program.
        GLES20.glUseProgram(mProgramHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        // Stride 12 = 3 floats × 4 bytes. The 0 is a byte offset into the bound buffer, not a
        // client pointer.
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(mAttributePosition);

        // swapUvs picks only the UV buffer; positions stay the same.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
        // Stride 8 = 2 floats × 4 bytes.
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);

        // Texture unit 0. images must hold at least one id; any further ids are ignored.
        BnBGLUtils.setupSampler(0, mUniformSampler, images[0], mExternalTexture);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glDisableVertexAttribArray(mAttributeTextureCoord);
        // Resetting the buffer and program to 0 means a later client-side pointer, as in drawRect,
        // isn't read as an offset into this drawer's buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Draw texture
     *
     * @param vertexBuffer Rect data
     * @param texture2D    texture image id.
     * @param vertexMatrix GL_PROJECTION matrix
     * @param textureMatrix texture tranform matrix
     */
    public void drawRect(final FloatBuffer vertexBuffer, final int texture2D,
                         final boolean swapUvs,
                         final float[] vertexMatrix, final float[] textureMatrix) {

        GLES20.glUseProgram(mProgramHandle);

        // Positions come from client memory. The FloatBuffer must be direct, and rewind makes GL
        // read from element 0. It must hold at least 12 floats (4 vertices of 3) in strip order,
        // because mVertexCount is fixed. The pointer is only read as client memory while no
        // GL_ARRAY_BUFFER is bound, which holds after draw or drawRect finish.
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer.rewind());
        GLES20.glEnableVertexAttribArray(mAttributePosition);

        // UVs still come from the stored buffer, so each caller vertex pairs with the UV at the
        // same index.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapUvs ? mVBO[2] : mVBO[1]);
        GLES20.glVertexAttribPointer(mAttributeTextureCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureCoord);

        GLES20.glUniformMatrix4fv(mUniformVertexMatrix, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformTextureMatrix, 1, false, textureMatrix, 0);

        BnBGLUtils.setupSampler(0, mUniformSampler, texture2D, mExternalTexture);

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
    }

    /**
     * A subclass's source must keep the s_baseMap sampler and the v_texCoord varying, since the
     * constructor looks up s_baseMap and the vertex shader writes v_texCoord.
     */
    protected String getShaderFrag() {
        return SHADER_FRAG;
    }

    @Override
    public void draw(final int format, final boolean swapUvs, final int[] images, final float[] vertexMatrix, final float[] textureMatrix) {
        // The format argument is ignored; every format draws the same way.
        draw(swapUvs, images, vertexMatrix, textureMatrix);
    }
}
