/*
 * Draws a 2D texture onto a quad that fills the viewport. If a LUT image has been loaded, a GLES 3
 * program looks up each pixel's color in a 3D lookup texture and blends it with the original by an
 * intensity. With no LUT loaded, the work goes to a plain RGB drawer. The constructor uploads
 * three vertex buffers, compiles the program and caches its locations. loadFromPath swaps the LUT
 * texture in or out, draw picks its path from whether a LUT is present, and release frees every GL
 * object this instance created.
 */
package com.fenriro.sdk.core.gl.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.fenriro.sdk.core.gl.BnBGLUtils;
import com.fenriro.sdk.core.lut.LutUtils;

import java.nio.ByteBuffer;

/**
 * Image draw class with LUT
 */
public class GLDrawerLUTOrDefault {

    private static final float DEPTH = 0;

    /**
     * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * spanning clip space from -1 to 1 at depth 0.
     */
    private static final float[] RECTANGLE_VERTEX = {
            -1f, -1f, DEPTH,
            1f, -1f, DEPTH,
            -1f, 1f, DEPTH,
            1f, 1f, DEPTH,
    };

    /**
     * Bottom corners sample v=1 and top corners v=0, so this set draws the texture flipped
     * vertically relative to RECTANGLE_TEXTURE_SWAP.
     */
    private static final float[] RECTANGLE_TEXTURE_UV = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Selected when draw is called with swapY true; bottom corners sample v=0, keeping texture
     * rows in GL's bottom-up order.
     */
    private static final float[] RECTANGLE_TEXTURE_SWAP = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    // === Class variables ===
    private final int mProgramHandle;
    /**
     * Vertex count derived from the position array: 12 floats / 3 = 4 corners for the strip.
     */
    private final int mVertexCount;
    private final int mUniformTexture;
    private final int mAttributePosition;
    private final int mAttributeTextureUV;
    private final int mUniformSampler;
    private final int mUniformParams;
    private final int mUniformIntensity;
    /**
     * Used by draw whenever no LUT bundle is present, and released together with this object.
     */
    private final GLDrawTextureRGB mDefaultDrawer;
    /**
     * Buffer ids: index 0 holds positions, 1 normal UVs, 2 flipped UVs; draw relies on these
     * indices.
     */
    private final int[] mVBO;

    /**
     * Null until loadFromPath decodes an image; null makes draw fall back to the default drawer.
     */
    private LUTBundle mLutBundle;
    /**
     * Weight of the mapped color in the final mix: 1 (the initial value) gives the pure LUT result
     * and 0 the source. No clamping is done here.
     */
    private float mLutIntensity;

    public GLDrawerLUTOrDefault() {
        mLutIntensity = 1.f;
        mDefaultDrawer = new GLDrawTextureRGB(false);
        mVBO = new int[3];

        GLES20.glGenBuffers(mVBO.length, mVBO, 0);
        BnBGLUtils.loadBufferData(mVBO[0], RECTANGLE_VERTEX);
        BnBGLUtils.loadBufferData(mVBO[1], RECTANGLE_TEXTURE_UV);
        BnBGLUtils.loadBufferData(mVBO[2], RECTANGLE_TEXTURE_SWAP);

        mVertexCount = RECTANGLE_VERTEX.length / 3;
        final String vertex = "#version 300 es                             \n"
                + "in vec3 position;                   \n"
                + "in vec2 texCoord;                   \n"
                + "out vec2 texCoordVarying;           \n"
                + "void main()                         \n"
                + "{                                   \n"
                + "gl_Position = vec4(position, 1.0);  \n"
                + "texCoordVarying = texCoord;         \n"
                + "}                                   \n";
        // The rgb value is scaled by lut_sa.x and shifted by lut_sa.y, so the range 0..1 lands on
        // texel centers of the 3D LUT. The result is then linearly mixed with the source by
        // intensityPercent.
        final String fragment = "#version 300 es                                                                   \n"
                + "precision mediump float;                                                          \n"
                + "precision lowp sampler3D;                                                         \n"
                + "                                                                                  \n"
                + "uniform sampler3D tex_lut;                                                        \n"
                + "uniform sampler2D iChannel0;                                                      \n"
                + "                                                                                  \n"
                + "uniform vec2 lut_sa;                                                              \n"
                + "in vec2 texCoordVarying;                                                          \n"
                + "layout(location = 0) out vec4 F;                                                  \n"
                + "uniform float intensityPercent;                                                   \n"
                + "                                                                                  \n"
                + "void main() {                                                                     \n"
                + "   vec4 srcColor = texture(iChannel0, texCoordVarying);                           \n"
                + "   vec3 srcColorCoord = srcColor.rgb * lut_sa.x + lut_sa.y;                       \n"
                + "   vec4 mappedColor = texture(tex_lut, srcColorCoord).rgba;                       \n"
                + "   F = srcColor * (1.0 - intensityPercent) + mappedColor * intensityPercent;      \n"
                + "}                                                                                 \n";

        mProgramHandle = BnBGLUtils.loadProgram(vertex, fragment);
        BnBGLUtils.checkGlError("Load LUT Program");
        mUniformTexture = GLES20.glGetUniformLocation(mProgramHandle, "tex_lut");
        mUniformParams = GLES20.glGetUniformLocation(mProgramHandle, "lut_sa");
        mUniformIntensity = GLES20.glGetUniformLocation(mProgramHandle, "intensityPercent");
        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "position");
        mAttributeTextureUV = GLES20.glGetAttribLocation(mProgramHandle, "texCoord");
        mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "iChannel0");
        BnBGLUtils.checkGlError(" Load GLDrawTextureLUT ");
    }

    /**
     * swapY chooses which UV buffer is used, and iChannel0 is the 2D source texture id.
     */
    public void draw(boolean swapY, int iChannel0) {
        if (mLutBundle == null) {
            mDefaultDrawer.draw(swapY, iChannel0);
            return;
        }
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(mAttributePosition);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, swapY ? mVBO[2] : mVBO[1]);
        GLES20.glVertexAttribPointer(mAttributeTextureUV, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(mAttributeTextureUV);
        // Scale and offset computed by getLutBundle from the LUT side length.
        GLES20.glUniform2f(mUniformParams, mLutBundle.param1, mLutBundle.param2);
        GLES20.glUniform1f(mUniformIntensity, mLutIntensity);
        // The source texture goes to unit 0 and the LUT to unit 1, so the 2D and 3D samplers never
        // share a unit; tex_lut is pointed at unit 1.
        BnBGLUtils.setupSampler(0, mUniformSampler, iChannel0, false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, mLutBundle.lutTextureID);
        GLES20.glUniform1i(mUniformTexture, 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        // Attributes, buffer and program are unbound so later drawers start from unbound state.
        GLES20.glDisableVertexAttribArray(mAttributePosition);
        GLES20.glDisableVertexAttribArray(mAttributeTextureUV);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Load bitmap from file and create LUT
     *
     * @param filepath path to file
     */
    public void loadFromPath(final String filepath) {
        // The old LUT texture is deleted first. If the new file fails to load, the bundle becomes
        // null and draw reverts to the default drawer.
        if (mLutBundle != null) {
            GLES20.glDeleteTextures(1, new int[]{mLutBundle.lutTextureID}, 0);
        }
        mLutBundle = getLutBundle(filepath);
    }

    public void setLutIntensity(float lutIntensity) {
        mLutIntensity = lutIntensity;
    }

    public void release() {
        mDefaultDrawer.release();
        GLES20.glDeleteProgram(mProgramHandle);
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
        if (mLutBundle != null) {
            GLES20.glDeleteTextures(1, new int[]{mLutBundle.lutTextureID}, 0);
        }
    }

    /**
     * Returns null for a null path or a file BitmapFactory cannot decode. For a side of 64, param1
     * = 63/64 = 0.984375 and param2 = 0.5/64 = 0.0078125. A source value of 0 then maps to
     * 0.0078125 and 1 maps to 0.9921875, the centers of the first and last texels.
     */
    private static LUTBundle getLutBundle(final String filepath) {
        if (filepath != null) {
            final Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            if (bitmap != null) {
                // Cube side length as LutUtils derives it from the bitmap's width and height; it
                // drives only the shader scale and offset.
                int size = LutUtils.getLutSide(bitmap.getWidth(), bitmap.getHeight());
                final ByteBuffer buffer = LutUtils.packBitmapTo3ChBuffer(bitmap);
                final int lutID = LutUtils.loadLUTTexture(buffer, bitmap.getWidth(), bitmap.getHeight());
                float sideF = size;
                return new LUTBundle(lutID, (sideF - 1.f) / sideF, 0.5f / sideF);
            }
        }
        return null;
    }

    // === Class helpers ===
    private static class LUTBundle {
        private final int lutTextureID;
        private final float param1;
        private final float param2;

        public LUTBundle(int lutTextureID, float param1, float param2) {
            this.lutTextureID = lutTextureID;
            this.param1 = param1;
            this.param2 = param2;
        }
    }
}
