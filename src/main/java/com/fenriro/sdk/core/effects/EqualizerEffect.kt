package com.fenriro.sdk.core.effects

/**
 * A voice effect applied to audio as an FFmpeg audio filter graph.
 */
interface EqualizerEffect {
    val filterGraph: String
}
