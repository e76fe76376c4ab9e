package com.fenriro.sdk.veui.ui.widget

import com.fenriro.sdk.core.gl.GlViewport

// BoardView takes a viewport apart as (x, y, width, height).

internal operator fun GlViewport.component1(): Int = x
internal operator fun GlViewport.component2(): Int = y
internal operator fun GlViewport.component3(): Int = width
internal operator fun GlViewport.component4(): Int = height
