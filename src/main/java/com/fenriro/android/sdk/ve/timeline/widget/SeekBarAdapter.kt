package com.fenriro.android.sdk.ve.timeline.widget

import android.widget.SeekBar

/**
 * A [SeekBar.OnSeekBarChangeListener] with empty bodies, so a listener overrides only what it
 * needs.
 */
open class SeekBarAdapter : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
