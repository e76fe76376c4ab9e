/*
 * Base class for full-screen shader effects. The constructor compiles the given shaders, uploads a
 * quad covering clip space and looks up a fixed set of attribute and uniform names. The final
 * render method binds these, sets time, resolution and the source texture, lets a subclass add its
 * own state through setupRender, and then draws. The constructor, render and release all issue GL
 * commands, so each needs a current GL context on the calling thread.
 */
package com.fenriro.sdk.core.effects;

import android.opengl.GLES20;
import android.util.Size;

import com.fenriro.sdk.core.gl.BnBGLUtils;

import java.nio.FloatBuffer;

/**
 * Abstract class for renders to wrap the boilerplate code
 */
public abstract class BaseRenderer implements EffectRenderer {
    // program
    protected final int mProgramHandle;

    // static Layout
    private final int mVertexCount;
    /**
     * render binds element 0 as position data and element 1 as texture coordinates, and release
     * deletes every element.
     */
    protected final int[] mVBO;

    // shader attributes
    private final int mAttributePosition;
    /**
     * glGetAttribLocation returns -1 when the shader lacks the attribute, which is why render
     * skips such attributes.
     */
    private final int mAttributeTextureUV;
    /**
     * Uniform locations are -1 for names the shader lacks. GL ignores uniform calls at location
     * -1, so render sets these unconditionally.
     */
    private final int mUniformSampler;
    private final int mUniformTime;
    private final int mUniformResolution;

    // vertexes
    public static final float[] RECTANGLE_VERTEX = {-1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f};
    /**
     * Four UV pairs that match the vertex corners above one for one, so the source texture covers
     * the whole quad.
     */
    public static final float[] RECTANGLE_TEXTURE_UV = {0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f};

    private final Size mResolution;

    /**
     * Constructor for base renderer
     * @param vertexShader vertexes
     * @param fragmentShader just fragmentShader
     * @param resolution Output resolution
     */
    public BaseRenderer(final String vertexShader, final String fragmentShader, final Size resolution) {
        mResolution = resolution;

        mProgramHandle = BnBGLUtils.loadProgram(vertexShader, fragmentShader);

        // 12 floats at 3 per vertex give 4 vertices, which the triangle strip draws as two
        // triangles.
        mVertexCount = RECTANGLE_VERTEX.length / 3;
        mVBO = BnBGLUtils.setupVertexTextureBuffers(RECTANGLE_VERTEX, RECTANGLE_TEXTURE_UV);
        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "position");
        mAttributeTextureUV = GLES20.glGetAttribLocation(mProgramHandle, "texCoord");
        mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "iChannel0");
        mUniformTime = GLES20.glGetUniformLocation(mProgramHandle, "iTime");
        mUniformResolution = GLES20.glGetUniformLocation(mProgramHandle, "iResolution");

        BnBGLUtils.checkGlError(" Load " + this);
    }

    @Override
    public final void render(int sourceTexture, int targetFb, final FloatBuffer renderParams, final float timeLocalSec, final float timeGlobalSec) {
        GLES20.glUseProgram(mProgramHandle);

        if (mAttributePosition >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
            // Three 4-byte floats per vertex give a tightly packed stride of 12 bytes; the UV
            // stride below is 8 for the same reason.
            GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
            GLES20.glEnableVertexAttribArray(mAttributePosition);
        }

        if (mAttributeTextureUV >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[1]);
            GLES20.glVertexAttribPointer(mAttributeTextureUV, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
            GLES20.glEnableVertexAttribArray(mAttributeTextureUV);
        }

        GLES20.glUniform1f(mUniformTime, timeLocalSec);
        GLES20.glUniform2f(mUniformResolution, mResolution.getWidth(), mResolution.getHeight());

        BnBGLUtils.setupSampler(0, mUniformSampler, sourceTexture, false);

        // Called after the program is in use and the standard uniforms are set, so subclass
        // uniform calls apply to this program before the draw.
        setupRender(timeLocalSec);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);

        if (mAttributePosition >= 0)
            GLES20.glDisableVertexAttribArray(mAttributePosition);
        if (mAttributeTextureUV >= 0)
            GLES20.glDisableVertexAttribArray(mAttributeTextureUV);

        // Leaves no array buffer or program bound, so later GL code does not inherit this
        // renderer's state.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Setups parameters, bind textures e.c.t
     */
    protected void setupRender(final float currentTime) {}

    @Override
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        // Frees the program and every buffer in mVBO, so render must not be called afterwards.
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
    }
}
