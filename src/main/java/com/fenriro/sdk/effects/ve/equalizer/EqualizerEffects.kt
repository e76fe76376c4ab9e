/*
 * Declares the voice presets as subclasses of BaseEqualizerEffect that differ only in the filter
 * graph string each overrides. VideoEffectsHelper lists them under ids 301 to 307.
 */
package com.fenriro.sdk.effects.ve.equalizer

/** Voice presets: each an FFmpeg audio filter graph. */
class EchoEqualizerEffect : BaseEqualizerEffect() {
    override val filterGraph = "aecho=0.8:0.9:500:0.3"
}

class RobotEqualizerEffect : BaseEqualizerEffect() {
    override val filterGraph = "afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75"
}

class DeepEqualizerEffect : BaseEqualizerEffect() {
    /**
     * Playing at 0.8 of the sample rate lowers the pitch and slows the audio; atempo 1.25 restores
     * the length, since 0.8 × 1.25 = 1.
     */
    override val filterGraph = "asetrate=44100*0.8,aresample=44100,atempo=1.25"
}

class SquirrelEqualizerEffect : BaseEqualizerEffect() {
    /**
     * The reverse of the deep preset: 1.25 raises the pitch, and atempo 0.8 brings the length
     * back.
     */
    override val filterGraph = "asetrate=44100*1.25,aresample=44100,atempo=0.8"
}

class MegaphoneEqualizerEffect : BaseEqualizerEffect() {
    override val filterGraph = "highpass=f=500,lowpass=f=3000,volume=2"
}

class RadioEqualizerEffect : BaseEqualizerEffect() {
    override val filterGraph = "highpass=f=300,lowpass=f=3400"
}

class CaveEqualizerEffect : BaseEqualizerEffect() {
    override val filterGraph = "aecho=0.8:0.88:60:0.4"
}
