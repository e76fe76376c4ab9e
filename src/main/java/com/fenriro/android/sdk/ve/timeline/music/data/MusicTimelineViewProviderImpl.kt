/*
 * Supplies timeline views for music effects. provideView builds a SoundWaveView styled through a
 * theme attribute and fills it with the effect's title and wave data. updateViewIfNeeded later
 * refills that view only when the data it draws has changed. Background colours are random per
 * call, and the outline is a fixed drawable.
 */
package com.fenriro.android.sdk.ve.timeline.music.data

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.widget.SoundWaveView
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.veui.domain.TimelineViewProvider
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.TimedEffect
import kotlin.random.Random

class MusicTimelineViewProviderImpl : TimelineViewProvider {

    override fun provideView(
        context: Context,
        info: TimedEffect,
        timeMsPerPixel: Double,
    ): View {
        // Any effect type other than EditorMusicEffect makes require throw
        // IllegalArgumentException.
        require(info is EditorMusicEffect)
        return SoundWaveView(
            ContextThemeWrapper(
                context,
                context.getResIdFromAttr(R.attr.musicEditorTimelineSoundWaveStyle)
            )
        )
            .also { view ->
                view.descriptionText = info.sourceTitle
                view.blockDurationMs = view.blockWidth / timeMsPerPixel.toFloat()
                view.setSoundData(
                    info.waveData,
                    info.sourceDurationMs,
                    info.effectDurationMs,
                    info.startOnSourceMs
                )
            }
    }

    override fun updateViewIfNeeded(
        view: View,
        newEffect: TimedEffect,
        previousEffect: TimedEffect,
        timeMsPerPixel: Double,
    ) {
        require(view is SoundWaveView)
        require(newEffect is EditorMusicEffect && previousEffect is EditorMusicEffect)

        // Only a change in waveData or effectDurationMs triggers a refill. A change only to
        // startOnSourceMs, sourceDurationMs or timeMsPerPixel leaves the view as it was.
        if (newEffect.waveData != previousEffect.waveData || newEffect.effectDurationMs != previousEffect.effectDurationMs) {
            view.blockDurationMs = view.blockWidth / timeMsPerPixel.toFloat()
            view.setSoundData(
                newEffect.waveData,
                newEffect.sourceDurationMs,
                newEffect.effectDurationMs,
                newEffect.startOnSourceMs
            )
        }
    }

    /**
     * Each call draws a new colour, so repeated calls for the same view return different colours.
     * alpha is passed straight to Color.argb.
     */
    override fun provideBackgroundColor(view: View, alpha: Int) = with(Random) {
        // generate random color but without high values in every channel
        val red = nextInt(256)
        val green = nextInt(256)
        var blue: Int
        // With red 200, blue comes from nextInt(150), giving 0 to 149. With red 100 and green 120,
        // blue can be 0 to 255. Either way, all three channels never exceed 150 together.
        if (red <= MAX_COLOR_COMPONENT && green <= MAX_COLOR_COMPONENT) {
            blue = nextInt(256)
        } else {
            blue = nextInt(MAX_COLOR_COMPONENT)
        }
        Color.argb(alpha, red, green, blue)
    }

    override fun provideBackgroundOutlineResource(view: View) =
        R.drawable.bg_selectable_music_effect

    companion object {
        /**
         * Serves as an inclusive threshold for red and green and as an exclusive upper bound for
         * blue.
         */
        private const val MAX_COLOR_COMPONENT = 150
    }
}
