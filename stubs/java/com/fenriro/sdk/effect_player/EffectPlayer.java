/*
 * Stand-in for the native face-AR effect player (com.fenriro.sdk.effect_player), which can't be
 * had. It renders nothing: surface, playback, texture and blit calls do nothing. draw() gives the
 * number of the last pushed frame (-1 before the first), and processImage gives the input pixels
 * turned upright by the camera orientation (mirrored when asked), in the requested pixel format,
 * with no effect applied.
 */
package com.fenriro.sdk.effect_player;

import com.fenriro.sdk.types.FullImageData;
import com.fenriro.sdk.types.ImageData;
import com.fenriro.sdk.types.PixelFormat;

import java.nio.ByteBuffer;

public final class EffectPlayer {
    private final EffectManager effectManager = new EffectManager();
    private final InputManager inputManager = new InputManager();
    private volatile long lastFrameNumber = -1;

    private EffectPlayer() {
    }

    public static EffectPlayer create(EffectPlayerConfiguration configuration) {
        return new EffectPlayer();
    }

    public EffectManager effectManager() {
        return effectManager;
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    public void setMaxFaces(int maxFaces) {
    }

    public void setRenderConsistencyMode(ConsistencyMode mode) {
    }

    public void playbackPlay() {
    }

    public void playbackPause() {
    }

    public void playbackStop() {
    }

    public void surfaceCreated(int width, int height) {
    }

    public void surfaceChanged(int width, int height) {
    }

    public void surfaceDestroyed() {
    }

    public void setExternalCameraTexture(int textureId, int width, int height) {
    }

    public void setUseExtCamTex(boolean use) {
    }

    public void captureBlit(int width, int height) {
    }

    public void pushFrame(FullImageData frame) {
        lastFrameNumber++;
    }

    public void pushFrameWithNumber(FullImageData frame, long frameNumber) {
        lastFrameNumber = frameNumber;
    }

    public long draw() {
        return lastFrameNumber;
    }

    public ImageData processImage(FullImageData image, PixelFormat format, ProcessImageParams params) {
        final int w = image.getSize().getWidth();
        final int h = image.getSize().getHeight();
        final FullImageData.Orientation o = image.getOrientation();
        final boolean turned = o.cameraOrientation == CameraOrientation.DEG_90
                || o.cameraOrientation == CameraOrientation.DEG_270;
        final int outW = turned ? h : w;
        final int bpp = format == PixelFormat.RGB || format == PixelFormat.BGR ? 3 : 4;
        final ByteBuffer out = ByteBuffer.allocateDirect(w * h * bpp);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int dx = x;
                int dy = y;
                if (o.cameraOrientation == CameraOrientation.DEG_90) {
                    dx = h - 1 - y;
                    dy = x;
                } else if (o.cameraOrientation == CameraOrientation.DEG_180) {
                    dx = w - 1 - x;
                    dy = h - 1 - y;
                } else if (o.cameraOrientation == CameraOrientation.DEG_270) {
                    dx = y;
                    dy = w - 1 - x;
                }
                if (o.requireMirroring) {
                    dx = outW - 1 - dx;
                }
                final int c = image.argbAt(x, y);
                final byte a = (byte) (c >>> 24);
                final byte r = (byte) (c >> 16);
                final byte g = (byte) (c >> 8);
                final byte b = (byte) c;
                out.position((dy * outW + dx) * bpp);
                switch (format) {
                    case RGB: out.put(r).put(g).put(b); break;
                    case RGBA: out.put(r).put(g).put(b).put(a); break;
                    case BGR: out.put(b).put(g).put(r); break;
                    case BGRA: out.put(b).put(g).put(r).put(a); break;
                    case ARGB: out.put(a).put(r).put(g).put(b); break;
                }
            }
        }
        out.rewind();
        return new ImageData(out);
    }
}
