/*
 * Stores a viewport rectangle in pixels and applies it with glViewport. The two static helpers fit
 * a texture's aspect ratio into a display and write the result into an existing instance through
 * set(), so one object can be reused when sizes change. setGLViewport() needs a thread with a
 * current GL context.
 */
package com.fenriro.sdk.core.gl;

import android.opengl.GLES20;
import android.util.Size;

import java.util.Objects;

/**
 * Simple class to calculate viewport parameters
 */
public class GlViewport {
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    /**
     * The size-only constructors leave x and y at 0.
     */
    public GlViewport(final Size size) {
        mWidth = size.getWidth();
        mHeight = size.getHeight();
    }

    public GlViewport(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public GlViewport(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public void set(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Calculates viewport according to ZOOM_INSIDE strategy
     */
    public static void setViewportZoomInside(
            GlViewport viewport,
            int displayWidth, int displayHeight,
            int textureWidth, int textureHeight
    ) {
        // Letterbox fit: the smaller scale keeps the whole texture visible and centered. Example:
        // a 1080x1920 display and a 640x480 texture give scale 1.6875, size 1080x810, x 0 and y
        // round(960 - 405) = 555.
        final float scaleFit = Math.min(displayWidth / (float) textureWidth, displayHeight / (float) textureHeight);
        final int x = Math.round(displayWidth / 2f - scaleFit / 2f * textureWidth);
        final int y = Math.round(displayHeight / 2f - scaleFit / 2f * textureHeight);
        final int width = Math.round(scaleFit * textureWidth);
        final int height = Math.round(scaleFit * textureHeight);
        viewport.set(x, y, width, height);
    }

    public static void setViewportHeightAlign(
            GlViewport viewport,
            int displayWidth, int displayHeight,
            int textureWidth, int textureHeight
    ) {
        // Fills the display height and centers horizontally; the width may exceed the display,
        // which gives a negative x. Example: a 1080x1920 display and a 640x480 texture give scale
        // 4, width 2560 and x round(540 - 1280) = -740, so both sides are cropped.
        final float scaleFitHeight = displayHeight / (float) textureHeight;
        final int x = Math.round(displayWidth / 2f - scaleFitHeight / 2f * textureWidth);
        final int y = 0; // translate
        final int width = Math.round(scaleFitHeight * textureWidth);
        final int height = displayHeight;
        viewport.set(x, y, width, height);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setGLViewport(){
        GLES20.glViewport(mX, mY, mWidth, mHeight);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlViewport that = (GlViewport) o;
        return mX == that.mX && mY == that.mY && mWidth == that.mWidth && mHeight == that.mHeight;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mX, mY, mWidth, mHeight);
    }
}
