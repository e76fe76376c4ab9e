package com.fenriro.sdk.core.gl.draw;

/**
 * Draws a full quad sampled from one or more textures.
 */
public interface TextureDrawer {

    /**
     * @param swapUvs       flip the texture vertically
     * @param images        texture ids, in the order the drawer documents
     * @param vertexMatrix  transform of the quad's clip-space positions
     * @param textureMatrix transform of the texture coordinates
     */
    void draw(boolean swapUvs, int[] images, float[] vertexMatrix, float[] textureMatrix);
}
