/*
 * Turns a sound's raw samples into a row of bars and draws them with an optional title.
 * setSoundData stores the source span and calls resample, which works out a bar count and, unless
 * there is nothing to show, fetches the resampled values in a coroutine on the main dispatcher.
 * setBlocks stores those values with their maximum and redraws. onDraw scales every bar against
 * that maximum, so the loudest bar spans the full height. A new request or detaching cancels the
 * pending resample job.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.sdk.core.domain.SoundRawData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Draws the waveform of a sound as bars of [blockWidth] pixels, one bar per block of the played
 * part of the source, with [descriptionText] (the sound's title) over it.
 *
 * The number of bars comes from [blockDurationMs] when it is set (a bar per that many
 * milliseconds of the effect), otherwise from the view's width.
 */
class SoundWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var descriptionText: String? = null
        set(value) {
            field = value
            invalidate()
        }

    val blockWidth: Float
    private val blockSpacing: Float

    /**
     * How many milliseconds of the effect one bar stands for; 0 to fit the bars to the width.
     */
    var blockDurationMs: Float = 0f

    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var soundData: SoundRawData? = null
    private var sourceDurationMs = 0L
    private var effectDurationMs = 0L
    private var startOnSourceMs = 0L

    private var blocks: List<Float> = emptyList()
    private var maxBlock = 0f

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var resampleJob: Job? = null

    init {
        with(context.obtainStyledAttributes(attrs, R.styleable.SoundWaveView, defStyleAttr, 0)) {
            blockWidth = getDimension(
                R.styleable.SoundWaveView_sound_wave_block_width,
                resources.getDimension(R.dimen.sound_wave_block_width)
            )
            blockSpacing = getDimension(
                R.styleable.SoundWaveView_sound_wave_block_spacing,
                resources.getDimension(R.dimen.sound_wave_block_spacing)
            )
            wavePaint.color = getColor(
                R.styleable.SoundWaveView_sound_wave_color,
                ContextCompat.getColor(context, R.color.timeline_sound_wave)
            )
            textPaint.color = getColor(R.styleable.SoundWaveView_sound_wave_text_color, Color.WHITE)
            textPaint.textSize = getDimension(
                R.styleable.SoundWaveView_sound_wave_text_size,
                resources.getDimension(R.dimen.sound_wave_text_size)
            )
            recycle()
        }
    }

    /**
     * Shows the part of [data] from [startOnSourceMs] that lasts [effectDurationMs] of a source
     * of [sourceDurationMs]; null data clears the waveform.
     */
    fun setSoundData(data: SoundRawData?, sourceDurationMs: Long, effectDurationMs: Long, startOnSourceMs: Long) {
        soundData = data
        this.sourceDurationMs = sourceDurationMs
        this.effectDurationMs = effectDurationMs
        this.startOnSourceMs = startOnSourceMs
        resample()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the width-based bar count depends on size, and a height-only change keeps the same
        // count, so neither of those triggers a resample.
        if (blockDurationMs <= 0f && w != oldw) resample()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the job is cancelled, not the scope, so a later setSoundData after reattaching can
        // still launch a resample.
        resampleJob?.cancel()
    }

    /**
     * The count stays a Float and is not rounded here: 3000 ms of effect at 100 ms a bar gives 30,
     * and in width mode a 300 px view with 4 px bars and 2 px gaps gives 50.
     */
    private fun blockCount(): Float = when {
        blockDurationMs > 0f -> effectDurationMs / blockDurationMs
        else -> width / (blockWidth + blockSpacing)
    }

    private fun resample() {
        // Cancelling first keeps a slower, older resample from overwriting the result for newer
        // data.
        resampleJob?.cancel()
        val data = soundData
        val count = blockCount()
        // Before layout the width is 0, so in width mode the count is 0 and the waveform is
        // cleared rather than resampled.
        if (data == null || data.samples.isEmpty() || count < 1f) {
            setBlocks(emptyList())
            return
        }
        resampleJob = scope.launch {
            setBlocks(data.getResampleData(count, effectDurationMs, sourceDurationMs, startOnSourceMs))
        }
    }

    private fun setBlocks(values: List<Float>) {
        blocks = values
        // Empty input leaves maxBlock at 0, which onDraw takes as nothing to draw and which keeps
        // it from dividing by zero.
        maxBlock = values.maxOrNull() ?: 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (maxBlock > 0f) {
            // Bars grow both ways from the middle: with a height of 100, a value half the maximum
            // gives a half height of 25, so the bar spans 25 to 75.
            val centerY = height / 2f
            // Width mode spreads the bars over the whole view: 50 bars in 300 px give a 6 px step,
            // drawn 4 px wide after the 2 px gap.
            val step = if (blockDurationMs > 0f) blockWidth else width.toFloat() / blocks.size
            blocks.forEachIndexed { index, value ->
                val halfHeight = value / maxBlock * centerY
                val left = index * step
                canvas.drawRect(left, centerY - halfHeight, left + step - blockSpacing, centerY + halfHeight, wavePaint)
            }
        }
        // The title starts one bar width in from the left, with its baseline one text size below
        // the top padding.
        descriptionText?.let { text ->
            canvas.drawText(text, blockWidth, textPaint.textSize + paddingTop, textPaint)
        }
    }
}
