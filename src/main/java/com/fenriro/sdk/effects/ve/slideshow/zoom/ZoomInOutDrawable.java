/*
 * Describes a zoom effect by its direction and its duration in seconds, and hands both, with the
 * target size, to a new ZoomInOutRenderer each time a renderer is requested. Each instance gets
 * its own random UUID, while the cache key depends only on class, duration and direction, so
 * drawables with equal settings share a key.
 */
package com.fenriro.sdk.effects.ve.slideshow.zoom;

import android.util.Size;

import com.fenriro.sdk.core.effects.EffectRenderer;
import com.fenriro.sdk.core.effects.RenderParamsProvider;
import com.fenriro.sdk.core.effects.VisualEffectDrawable;

import java.util.UUID;

public class ZoomInOutDrawable implements VisualEffectDrawable {

    private final UUID mUuid;
    private final boolean mZoomIn;
    private final int mDurationSec;

    public ZoomInOutDrawable(boolean mZoomIn, int duration) {
        mUuid = UUID.randomUUID();
        this.mZoomIn = mZoomIn;
        this.mDurationSec = duration;
    }

    @Override
    public EffectRenderer createEffectRenderer(final Size drawSize) {
        return new ZoomInOutRenderer(mZoomIn, mDurationSec, drawSize);
    }

    @Override
    public String getCacheKey() {
        return getClass().getName() + mDurationSec + mZoomIn;
    }

    @Override
    public UUID getUuid() {
        return mUuid;
    }

    @Override
    public RenderParamsProvider getRenderParamsProvider() {
        return () -> null;
    }

    @Override
    public int getType() {
        return 1;
    }
}
