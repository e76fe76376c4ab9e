/*
 * Connects OpenGL ES textures to Android Surfaces for video frames. createSurfaceTexture wraps a
 * caller-supplied texture name in a SurfaceTexture and a Surface, registers a frame listener and
 * stores the pair in a static map keyed by that name. Frames queued to the returned Surface raise
 * a flag in the holder, and update or updateAll later latch pending frames into the texture.
 * isReadyOnGPU and checkValidAll report those flags, and removeSurfaceTexture releases both
 * objects and drops the entry.
 */
package com.fenriro.renderer;

import android.graphics.SurfaceTexture;
import android.util.SparseArray;
import android.view.Surface;

public class VideoTextureProvider {

    // Texture ID to SurfaceTexture/Surface holder
    private static SparseArray<TextureHolder> currentTextures = new SparseArray<TextureHolder>();

    /**
     * Guards both flags with its own monitor because onFrameAvailable can arrive on a different
     * thread from the one calling updateTexture.
     */
    private static class TextureHolder implements SurfaceTexture.OnFrameAvailableListener {
        SurfaceTexture surfaceTexture;
        Surface surface;
        private boolean textureUpdated = false;
        private boolean frameAvailable = false;

        public void updateTexture() {
            synchronized (this) {
                if (frameAvailable) {
                    // updateTexImage must run on the thread whose GL context owns the texture, so
                    // update and updateAll carry that same requirement.
                    surfaceTexture.updateTexImage();
                    frameAvailable = false;
                    // textureUpdated is never cleared afterward, so once one frame has been
                    // latched, hasNewFrame and isTextureUpdated stay true.
                    textureUpdated = true;
                }
            }
        }

        public boolean hasNewFrame() {
            // true if a new frame is pending or the texture was already updated
            synchronized (this){
                return textureUpdated || frameAvailable;
            }
        }

        public boolean isTextureUpdated() {
            boolean textureUpdated;
            synchronized (this) {
                textureUpdated = this.textureUpdated;
            }
            return textureUpdated;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (this) {
                // set flag for the new frame; updateTexture() consumes it later
                frameAvailable = true;
            }
        }
    }

    public static Surface createSurfaceTexture(int platformID) {
        TextureHolder texturePair = new TextureHolder();
        // create a new surfacetexture with the given textureID
        texturePair.surfaceTexture = new SurfaceTexture(platformID);
        texturePair.surface = new Surface(texturePair.surfaceTexture);
        // set this object as the OnFrameAvailableListener for the SurfaceTexture
        texturePair.surfaceTexture.setOnFrameAvailableListener(texturePair);
        // store the surface with the texture id as key
        currentTextures.append(platformID, texturePair);

        return texturePair.surface;
    }

    public static void removeSurfaceTexture(int textureID) {
        TextureHolder texturePair = currentTextures.get(textureID);
        if (texturePair != null) {
            texturePair.surface.release();
            texturePair.surfaceTexture.release();
            currentTextures.remove(textureID);
        }
    }

    public static void update(int textureID) {
        TextureHolder texturePair = currentTextures.get(textureID);
        if (texturePair != null) {
            texturePair.updateTexture();
        }
    }

    public static void updateAll() {
        int size = currentTextures.size();
        for (int i = 0; i < size; ++i) {
            currentTextures.valueAt(i).updateTexture();
        }
    }

    public static boolean isReadyOnGPU(int textureID) {
        TextureHolder texturePair = currentTextures.get(textureID);
        if (texturePair != null) {
            return texturePair.hasNewFrame();
        }

        return false;
    }

    public static boolean checkValidAll() {
        boolean validAll = true;
        int size = currentTextures.size();
        // With no registered textures the loop does not run and the result is true.
        for (int i = 0; i < size; ++i) {
            validAll &= currentTextures.valueAt(i).isTextureUpdated();
        }
        return validAll;
    }

}
