/*
 * Routes each frame to one of two texture drawers by the color format in its DecodeParams, passing
 * that frame's vertex and texture matrices through. Both drawers are created once and released
 * together.
 */
package com.fenriro.sdk.ve.gl;

import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGB;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureRGBDebug;
import com.fenriro.sdk.core.gl.draw.GLDrawTextureYUV;
import com.fenriro.sdk.core.gl.draw.TextureDrawerFormat;
import com.fenriro.sdk.core.media.ReleasableObject;
import com.fenriro.sdk.ve.media.DecodeParams;

/**
 * Simple drawers collection to draw surfaces with various color formats
 */
public class GLSimpleDrawer implements ReleasableObject {
    private final TextureDrawerFormat mYUVDrawer = new GLDrawTextureYUV(false);
    /**
     * Chosen once in the constructor: the debug variant replaces the plain RGB drawer when
     * requested, so the choice cannot change later.
     */
    private final TextureDrawerFormat mRGBDrawer;

    public GLSimpleDrawer() {
        this(false);
    }

    public GLSimpleDrawer(boolean isDrawDebugEnabled) {
        this.mRGBDrawer =
                isDrawDebugEnabled ? new GLDrawTextureRGBDebug(false) : new GLDrawTextureRGB(false);
    }

    public void draw(DecodeParams decodeParams, int[] textureHandles) {
        // Only color format value 1 goes to the RGB drawer, with false as the second argument.
        // Every other value, including the semi-planar YUV default that DecodeParams starts with,
        // goes to the YUV drawer with true.
        if (decodeParams.getColorFormat() == 1) {
            mRGBDrawer.draw(decodeParams.getColorFormat(), false, textureHandles,
                    decodeParams.getVertexMatrix(), decodeParams.getTextureMatrix());
        } else {
            mYUVDrawer.draw(decodeParams.getColorFormat(), true, textureHandles,
                    decodeParams.getVertexMatrix(), decodeParams.getTextureMatrix());
        }
    }

    @Override
    public void release() {
        mYUVDrawer.release();
        mRGBDrawer.release();
    }
}
