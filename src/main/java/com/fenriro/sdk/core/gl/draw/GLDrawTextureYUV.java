package com.fenriro.sdk.core.gl.draw;

import android.media.MediaCodecInfo;

import com.fenriro.sdk.core.media.ReleasableObject;

/**
 * Draws a decoded YUV 4:2:0 frame in the layout MediaGLUtils uploads it: three single-channel
 * textures (Y, U, V) for COLOR_FormatYUV420Planar, or Y plus an interleaved chroma texture for
 * every other color format. Needs a current GL context.
 */
public class GLDrawTextureYUV implements ReleasableObject, TextureDrawerFormat {

    private static final String SHADER_FRAG_PLANAR =
            "  precision mediump float;                                      \n"
                    + "  varying vec2 v_texCoord;                                      \n"
                    + "  uniform sampler2D s_texY;                                     \n"
                    + "  uniform sampler2D s_texU;                                     \n"
                    + "  uniform sampler2D s_texV;                                     \n"
                    + GLDrawTextureYUVSemiPlanar.YUV_TO_RGB
                    + "  void main()                                                   \n"
                    + "  {                                                             \n"
                    + "     gl_FragColor = vec4(yuv2rgb(                               \n"
                    + "         texture2D(s_texY, v_texCoord).r,                       \n"
                    + "         texture2D(s_texU, v_texCoord).r,                       \n"
                    + "         texture2D(s_texV, v_texCoord).r), 1.0);                \n"
                    + "  }                                                             \n";

    private final GLDrawTextureYUVSemiPlanar mPlanarDrawer;
    private final GLDrawTextureYUVSemiPlanar mSemiPlanarDrawer;

    public GLDrawTextureYUV() {
        this(false);
    }

    /**
     * @param vuOrder chroma order of the semi-planar layout, see
     *                {@link GLDrawTextureYUVSemiPlanar#GLDrawTextureYUVSemiPlanar(boolean)}
     */
    public GLDrawTextureYUV(final boolean vuOrder) {
        mPlanarDrawer = new GLDrawTextureYUVSemiPlanar(SHADER_FRAG_PLANAR, "s_texY", "s_texU", "s_texV");
        mSemiPlanarDrawer = new GLDrawTextureYUVSemiPlanar(vuOrder);
    }

    /**
     * @param colorFormat the decoder's MediaCodecInfo.CodecCapabilities color format
     */
    @Override
    public void draw(final int colorFormat, final boolean swapUvs, final int[] images, final float[] vertexMatrix, final float[] textureMatrix) {
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            mPlanarDrawer.draw(swapUvs, images, vertexMatrix, textureMatrix);
        } else {
            mSemiPlanarDrawer.draw(swapUvs, images, vertexMatrix, textureMatrix);
        }
    }

    @Override
    public void release() {
        mPlanarDrawer.release();
        mSemiPlanarDrawer.release();
    }
}
