/*
 * Prepares and fills OpenGL ES 3.0 textures that hold one decoded YUV 4:2:0 frame, one
 * single-channel texture per plane. createTextureStorage must run first for a given texture set,
 * because updateTexturesData only writes into existing storage with glTexSubImage2D. Both methods
 * pick the layout from the color format in DecodeParams. YUV420Planar uses three textures (Y, U,
 * V); any other format is treated as a luma plane followed by an interleaved chroma plane, in two
 * textures. Both methods leave GL_TEXTURE_2D unbound when they finish.
 */
package com.fenriro.sdk.ve.media;

import static android.opengl.GLES30.GL_UNPACK_ALIGNMENT;
import static android.opengl.GLES30.glBindTexture;
import static android.opengl.GLES30.glPixelStorei;
import static android.opengl.GLES30.glTexStorage2D;
import static android.opengl.GLES30.glTexSubImage2D;

import android.media.MediaCodecInfo;
import android.opengl.GLES30;

import java.nio.ByteBuffer;

public class MediaGLUtils {

    /**
     * Throwing here also stops instantiation through reflection, since the class only offers
     * static methods.
     */
    private MediaGLUtils() {
        throw new AssertionError("Constructor invokation is not allowed!");
    }

    /**
     * The storage is immutable and has a single level, so each texture name can receive it only
     * once. Chroma sizes use integer halving, so a width of 1281 gives 640.
     */
    public static void createTextureStorage(final DecodeParams decodeParams, final int[] textures) {
        final int width = decodeParams.getContainerWidth();
        final int height = decodeParams.getContainerHeight();

        if (decodeParams.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            /**
             * Y - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
            glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_R8, width, height);
            /**
             * U - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_R8, width / 2, height / 2);
            /**
             * V - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[2]);
            glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_R8, width / 2, height / 2);
            glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        } else {
            /**
             * Y - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
            glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_R8, width, height);
            /**
             * Interleaved UV - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_RG8, width / 2, height / 2);
            glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Each plane is read from buffer by moving its position to that plane's offset before the
     * upload, and the position is left at the last plane's offset.
     */
    public static void updateTexturesData(final DecodeParams decodeParams, final int[] textures, final ByteBuffer buffer) {
        final int width = decodeParams.getContainerWidth();
        final int height = decodeParams.getContainerHeight();

        // rows of the chroma planes may not be 4-byte aligned
        final boolean needSetUnpack = (width / 2) % 4 != 0;
        // For a width of 1002 the chroma row is 501 texels, so the default 4-byte alignment would
        // misread the rows. Alignment 1 is set here and restored to 4 at the end.
        if (needSetUnpack) {
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        }

        if (decodeParams.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            final int offsetY = 0;
            final int sizeY = width * height;
            final int offsetU = sizeY;
            final int sizeU = sizeY / 4;
            // For 1280x720, Y has 921600 bytes at offset 0, U has 230400 bytes at 921600, and V
            // starts at 1152000.
            final int offsetV = sizeY + sizeU;
            /**
             * Y - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);

            glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buffer.position(offsetY));
            /**
             * U - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);

            glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buffer.position(offsetU));
            /**
             * V - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[2]);
            glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buffer.position(offsetV));
            glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        } else {
            /**
             * Y - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
            glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buffer.position(0));
            /**
             * Interleaved UV - plane
             */
            glBindTexture(GLES30.GL_TEXTURE_2D, textures[1]);
            // The interleaved chroma starts right after the luma plane, and GL_RG takes each byte
            // pair as one texel.
            glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width / 2, height / 2, GLES30.GL_RG, GLES30.GL_UNSIGNED_BYTE, buffer.position(width * height));
            glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }

        if (needSetUnpack) {
            glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        }
    }

}
