package com.fenriro.sdk.core.gl.draw;

import com.fenriro.sdk.core.media.ReleasableObject;

/**
 * Generic interface for texture(draw) objects
 */
public interface TextureDrawerFormat extends ReleasableObject {

    /**
     * Draw image data on GPU
     *
     * @param in      program id
     * @param swap    change texture for draw Y axis
     * @param buffers array of texture locations
     */
    void draw(int in, boolean swap, final int[] buffers, float[] vertexMatrix, float[] texMatrix);

}
