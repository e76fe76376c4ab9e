package com.fenriro.sdk.core.effects;

import android.util.Size;

/**
 * An effect drawable that also supplies a renderer, cache key and render parameters.
 */
public interface VisualEffectDrawable extends EffectDrawable {
    String getCacheKey();
    EffectRenderer createEffectRenderer(Size effectSize);
    RenderParamsProvider getRenderParamsProvider();
}
