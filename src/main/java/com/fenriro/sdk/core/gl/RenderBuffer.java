package com.fenriro.sdk.core.gl;

import android.opengl.GLES20;
import android.util.Size;

/**
 * A framebuffer with an RGBA texture as its color attachment. Drawing into it while it is bound
 * fills the texture, which can then be sampled like any other texture. Needs a current GL
 * context for its whole life.
 */
public class RenderBuffer {

    private final int mFrameBufferId;
    private final int mTextureId;
    private final int mWidth;
    private final int mHeight;

    private RenderBuffer(final int frameBufferId, final int textureId, final int width, final int height) {
        mFrameBufferId = frameBufferId;
        mTextureId = textureId;
        mWidth = width;
        mHeight = height;
    }

    public static RenderBuffer prepareFrameBuffer(final Size size) {
        return prepareFrameBuffer(size.getWidth(), size.getHeight());
    }

    public static RenderBuffer prepareFrameBuffer(final int width, final int height) {
        return prepareFrameBuffer(width, height, true);
    }

    /**
     * Creates the texture and the framebuffer. The framebuffer binding is back to 0 on return.
     *
     * @param linearFilter GL_LINEAR sampling of the texture when true, GL_NEAREST otherwise (for
     *                     buffers that are only read back pixel by pixel)
     */
    public static RenderBuffer prepareFrameBuffer(final int width, final int height, final boolean linearFilter) {
        final int[] ids = new int[1];

        GLES20.glGenTextures(1, ids, 0);
        final int textureId = ids[0];
        final int filter = linearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        final int frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            throw new RuntimeException("Framebuffer " + width + "x" + height
                    + " is not complete: 0x" + Integer.toHexString(status));
        }
        BnBGLUtils.checkGlErrorNoException("prepareFrameBuffer");
        return new RenderBuffer(frameBufferId, textureId, width, height);
    }

    public int getFrameBufferId() {
        return mFrameBufferId;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Deletes the framebuffer and its texture, with the creating context current.
     */
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }
}
