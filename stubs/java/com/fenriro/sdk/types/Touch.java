/*
 * Stand-in for the native face-AR effect player's touch point (com.fenriro.sdk.types), which
 * can't be had.
 */
package com.fenriro.sdk.types;

public final class Touch {
    public final float x;
    public final float y;
    public final long id;

    public Touch(float x, float y, long id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }
}
