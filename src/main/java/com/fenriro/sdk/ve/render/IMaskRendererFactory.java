/*
 * Builds mask renderers of a given size and consistency mode, and reports whether mask rendering
 * is supported.
 */
package com.fenriro.sdk.ve.render;

import com.fenriro.sdk.core.params.ConsistencyMode;

public interface IMaskRendererFactory {
    IMaskRenderer createMaskRenderer(int width, int height, final ConsistencyMode mode);

    boolean supportsMaskRendering();
}
