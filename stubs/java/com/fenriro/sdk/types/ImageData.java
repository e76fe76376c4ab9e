/*
 * Stand-in for the native face-AR effect player's processed image (com.fenriro.sdk.types), which
 * can't be had: the pixels that EffectPlayer.processImage gives.
 */
package com.fenriro.sdk.types;

import java.nio.ByteBuffer;

public final class ImageData {
    private final ByteBuffer data;

    public ImageData(ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }
}
