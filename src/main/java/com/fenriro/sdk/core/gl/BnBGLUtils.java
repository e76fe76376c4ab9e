package com.fenriro.sdk.core.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the drawers and render threads. Every method needs a current GL context,
 * except the matrix ones.
 */
public final class BnBGLUtils {

    private static final String TAG = "BnBGLUtils";

    private static final float[] IDENTITY_MATRIX = getNewIdentityMatrix();

    private BnBGLUtils() {
    }

    /**
     * Throws when GL has recorded an error since the last check.
     */
    public static void checkGlError(final String op) {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            final String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Logs, instead of throwing, an error recorded since the last check.
     */
    public static void checkGlErrorNoException(final String op) {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Shared identity matrix. Callers must not write into it.
     */
    public static float[] getIdentityMatrix() {
        return IDENTITY_MATRIX;
    }

    public static float[] getNewIdentityMatrix() {
        final float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    /**
     * Uploads the floats into the array buffer vbo.
     */
    public static void loadBufferData(final int vbo, final float[] data) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(data).rewind();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * Float.BYTES, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Creates two array buffers, [0] with the vertices and [1] with the texture coordinates.
     */
    public static int[] setupVertexTextureBuffers(final float[] vertex, final float[] textureUv) {
        final int[] vbo = new int[2];
        GLES20.glGenBuffers(vbo.length, vbo, 0);
        loadBufferData(vbo[0], vertex);
        loadBufferData(vbo[1], textureUv);
        return vbo;
    }

    /**
     * Compiles and links a program. Returns 0 when a shader does not compile or the program does
     * not link; the log says why.
     */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The linked program keeps what it needs; the shader objects are not used again.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(final int type, final String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Binds the texture to the texture unit and points the sampler uniform at that unit.
     *
     * @param external true for a GL_TEXTURE_EXTERNAL_OES texture (samplerExternalOES)
     */
    public static void setupSampler(final int unit, final int uniformSampler, final int texture, final boolean external) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(uniformSampler, unit);
    }

    /**
     * Sets the blend function for straight (not premultiplied) alpha, as the masked drawers
     * output it. Blending itself is switched on and off by the callers.
     */
    public static void setupBlend() {
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public static void deleteTextures(final int... textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    /**
     * Generates textures.length 2D textures, for the planes of a YUV frame, with linear filtering
     * and edge clamping. Their storage is allocated by the caller.
     */
    public static void makeYUVTextures(final int[] textures) {
        GLES20.glGenTextures(textures.length, textures, 0);
        for (final int texture : textures) {
            setupTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Creates a 2D texture with linear filtering and edge clamping, left bound to GL_TEXTURE_2D.
     */
    public static int makeTexture() {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        setupTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        checkGlError("makeTexture");
        return textures[0];
    }

    public static int createTextureObject() {
        return makeTexture();
    }

    /**
     * Creates a GL_TEXTURE_EXTERNAL_OES texture, the kind a SurfaceTexture writes into.
     */
    public static int createExternalTextureObject() {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        checkGlError("createExternalTextureObject");
        return textures[0];
    }

    private static void setupTexture(final int target, final int texture) {
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads the bitmap as level 0 of the 2D texture.
     *
     * @param recycle recycles the bitmap once it is uploaded
     */
    public static void loadTextureBitmap(final int texture, final Bitmap bitmap, final boolean recycle) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
    }

    /**
     * Binds the render buffer as the draw target with a viewport of the given size.
     */
    public static void bindFrameBuffer(final Size size, final RenderBuffer renderBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderBuffer.getFrameBufferId());
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
    }

    /**
     * Binds the surface's own framebuffer with the given viewport.
     */
    public static void bindScreenFrameBuffer(final GlViewport viewport) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        viewport.setGLViewport();
    }

    public static void bindScreenFrameBuffer(final Size size) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
    }

    /**
     * Binds the framebuffer, sets a viewport of width x height and clears it with the clear color.
     */
    public static void frameViewportClear(final int frameBuffer, final int width, final int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
