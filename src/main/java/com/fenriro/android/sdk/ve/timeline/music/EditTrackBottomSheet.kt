/*
 * A bottom-sheet dialog lets the user trim the selected music effect and set its fades and volume
 * while a preview player plays it. Drags on the trimmer and moves of the seek bars go to the
 * shared MusicEditorViewModel, and LiveData from that view model flows back to set the texts, the
 * fade limits and the trimmer itself. The player starts in onStart, pauses in onStop and is
 * released on dismiss, and any pointer or cursor drag pauses it until the drag ends. The trimmed
 * range is saved only from the done button, and only after its duration passes the view model's
 * check.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer

import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerContainerView
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView
import com.fenriro.android.sdk.ve.timeline.widget.SeekBarAdapter
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.core.ui.ext.getResIdFromAttr
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The sheet cannot be closed by a touch outside it or by dragging it down, as set up in
 * onCreateDialog.
 */
internal class EditTrackBottomSheet : BottomSheetDialogFragment() {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so the sheet works on the same
     * editor state as the screen that opened it.
     */
    private val viewModel: MusicEditorViewModel by sharedViewModel()

    /**
     * Holds the last non-null effect handled by musicEffectObserver, so each new emission can be
     * compared with it to decide whether the player must load the source again.
     */
    private var currentMusicEffect: EditorMusicEffect? = null

    /**
     * The range is forwarded whether or not fromUser is set. Each pointer drag pauses the preview
     * and restarts it when the pointer is released.
     */
    private val onTrimmerChangeListener = object : MediaTrimmerView.OnTrimmerChangeListener {

        override fun onRangeChanged(contentRange: Range<Float>, fromUser: Boolean) {
            viewModel.onEditableTrackRangeChanged(contentRange)
        }

        override fun onStartTrackingLeftPointer() {
            viewModel.editMusicPlayer.pause()
        }

        override fun onStopTrackingLeftPointer() {
            viewModel.editMusicPlayer.start()
        }

        override fun onStartTrackingRightPointer() {
            viewModel.editMusicPlayer.pause()
        }

        override fun onStopTrackingRightPointer() {
            viewModel.editMusicPlayer.start()
        }
    }

    /**
     * onPositionChanged and onGetCurrentPosition go to two different view-model calls. A cursor
     * drag pauses playback for its whole length, like the pointer drags.
     */
    private val onTrimmerCursorChangeListener = object : MediaTrimmerView.OnTrimmerCursorChangeListener {

        override fun onPositionChanged(cursorProgress: Float) {
            viewModel.onEditableTrackCursorPosChanged(cursorProgress)
        }

        override fun onGetCurrentPosition(cursorProgress: Float) {
            viewModel.onEditableTrackCursorPosTimeUpdate(cursorProgress)
        }

        override fun onStartTrackingCursor() {
            viewModel.editMusicPlayer.pause()
        }

        override fun onStopTrackingCursor() {
            viewModel.editMusicPlayer.start()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates with the style that the musicEditorTrimViewStyle attribute resolves to in the
        // current theme, so the layout's views take that style.
        val contextThemeWrapper = ContextThemeWrapper(
            activity,
            requireContext().getResIdFromAttr(R.attr.musicEditorTrimViewStyle)
        )
        val localInflater = inflater.cloneInContext(contextThemeWrapper)

        return localInflater.inflate(R.layout.dialog_edit_track, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view in the fades group is hidden, but the fade seek bars below are still wired
        // and updated.
        requireView().findViewById<Group>(R.id.groupOfFades).visibility = View.GONE

        requireView().findViewById<ImageView>(R.id.editTrackDoneBtn).setOneFirePerIntervalClickListener {
            val newProgressRange = requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).getRangePositionsProgress()
            // Only a range accepted by isEffectDurationCorrect is saved. Otherwise a toast states
            // the minimum in seconds, e.g. minVoiceRecordingMs 3000 gives 3.0.
            val isDurationCorrect = viewModel.isEffectDurationCorrect(newProgressRange)
            if (isDurationCorrect) {
                // Detached first, so a change to selectedEffect during saving cannot reach
                // musicEffectObserver and restart playback through playEffect while the sheet
                // closes.
                viewModel.selectedEffect.removeObserver(musicEffectObserver)
                viewModel.saveTrimmedMusicTrack(newProgressRange)
                viewModel.editMusicPlayer.pause()
                dismiss()
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(
                        R.string.edit_track_duration_error,
                        viewModel.musicEditorConfig.minVoiceRecordingMs / 1000F
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Both listeners are attached before observeData, so trimmer changes made while the first
        // data is handled already reach the view model.
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setOnTrimmerChangeListener(onTrimmerChangeListener)
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setOnTrimmerCursorChangeListener(onTrimmerCursorChangeListener)

        // The seek bars are seeded from the current effect before the LiveData observers start.
        initScreenViews()
        observeData()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            // The bottom-sheet view is only looked up once the dialog is shown, and turning off
            // hiding keeps a drag from dismissing the sheet.
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.let { BottomSheetBehavior.from(it).setHideable(false) }
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Playback resumes each time the sheet becomes visible. Each player position is turned by
        // calculateProgress into the ratio the trimmer draws.
        viewModel.editMusicPlayer.start()
        viewModel.editMusicPlayer.requestCurrentPositionUpdates { position ->
            requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setPlayerPositionRatio(viewModel.calculateProgress(position))
        }
    }

    override fun onStop() {
        super.onStop()
        viewModel.editMusicPlayer.pause()
        // The position callback is removed here, so it runs only while the view exists. The player
        // is kept for the next onStart.
        viewModel.editMusicPlayer.removeCurrentPositionUpdates()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs however the sheet closes, so the player is released and any pending equalizer work
        // is cancelled on every path, not just the done button.
        viewModel.editMusicPlayer.release()
        viewModel.cancelApplyingEqualizerEffect()
    }

    private fun observeData() {
        // All observers use viewLifecycleOwner, so they stop when the view is destroyed rather
        // than with the fragment.
        viewModel.selectedEffect.observe(viewLifecycleOwner, musicEffectObserver)

        /**
         * Observe the player position of the selected sound and show it as text
         */
        viewModel.selectedSoundPlayerPosData.nonNull().observe(viewLifecycleOwner) { newPosition ->
            requireView().findViewById<TextView>(R.id.audioPositionTextView).text = newPosition.toTimeText()
        }

        /**
         * Observe the selected track range and show its duration
         */
        viewModel.selectedMusicTrackPositionMsRange.nonNull().observe(viewLifecycleOwner) { musicTrackRangeMs ->
            val newTrackDurationMs = musicTrackRangeMs.last - musicTrackRangeMs.first
            // Duration is end minus start, e.g. a range of 2000..7500 ms shows 5500 ms through
            // trimmerDurationFormatter.
            requireView().findViewById<TextView>(R.id.audioDurationTextView).text = newTrackDurationMs.toTimeText()

            // Update trimmer position indicator
            setTrimmerPositionText(musicTrackRangeMs)
        }

        /**
         * Observe trimmer data and update fades, volume and the trimmer
         */
        viewModel.musicTrimmerData.nonNull().observe(viewLifecycleOwner) { trimmerData ->
            val fadeInSec = CoreTimeUtils.milli2sec(trimmerData.fadeEffect.fadeInDurationMs)

            requireView().findViewById<TextView>(R.id.audioFadeInValueView).text = getString(
                R.string.edit_track_fade_value,
                fadeInSec.toFloat()
            )

            val fadeOutSec = CoreTimeUtils.milli2sec(trimmerData.fadeEffect.fadeOutDurationMs)

            requireView().findViewById<TextView>(R.id.audioFadeOutValueView).text = getString(
                R.string.edit_track_fade_value,
                fadeOutSec.toFloat()
            )

            // Each fade can take at most half of the playback duration, e.g. 9000 ms gives both
            // seek bars a max of 4500 (ms).
            changeFadeSeekBarLimits(trimmerData.playbackDuration)

            // Volume goes from 0..1 to a percent, e.g. 0.75 becomes 75. The volume listener
            // ignores fromUser, so a changed value set here also goes back to
            // updateSelectedTrackVolume.
            val volumePercent = (trimmerData.volume * 100).toInt()

            requireView().findViewById<SeekBar>(R.id.audioVolumeSeekBar).progress = volumePercent
            requireView().findViewById<TextView>(R.id.editTrackVolumePercentView).text = getString(
                R.string.edit_track_volume_percent,
                volumePercent
            )

            // The trimmer gets the whole data last, after the side controls are updated.
            requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).handleTrimmerData(trimmerData)
        }
    }

    /**
     * If no effect is selected yet, only the listeners are attached. They are attached after the
     * progress values are set, so seeding does not call the update functions. Fade progress is in
     * milliseconds, capped at half of effectDurationMs, e.g. 10000 gives 5000.
     */
    private fun initScreenViews() {
        viewModel.selectedEffect.value?.let { currentEffect ->
            requireView().findViewById<SeekBar>(R.id.audioVolumeSeekBar).max = 100
            requireView().findViewById<SeekBar>(R.id.audioVolumeSeekBar).progress = (currentEffect.volume * 100).toInt()

            requireView().findViewById<SeekBar>(R.id.audioFadeInSeekBar).max =
                (currentEffect.effectDurationMs / 2).toInt()
            requireView().findViewById<SeekBar>(R.id.audioFadeInSeekBar).progress =
                currentEffect.fadeEffect.fadeInDurationMs.toInt()

            requireView().findViewById<SeekBar>(R.id.audioFadeOutSeekBar).max =
                (currentEffect.effectDurationMs / 2).toInt()
            requireView().findViewById<SeekBar>(R.id.audioFadeOutSeekBar).progress =
                currentEffect.fadeEffect.fadeOutDurationMs.toInt()

            val fadeInSec = CoreTimeUtils.milli2sec(currentEffect.fadeEffect.fadeInDurationMs)

            requireView().findViewById<TextView>(R.id.audioFadeInValueView).text = getString(
                R.string.edit_track_fade_value,
                fadeInSec.toFloat()
            )

            val fadeOutSec = CoreTimeUtils.milli2sec(currentEffect.fadeEffect.fadeOutDurationMs)

            requireView().findViewById<TextView>(R.id.audioFadeOutValueView).text = getString(
                R.string.edit_track_fade_value,
                fadeOutSec.toFloat()
            )
        }

        requireView().findViewById<SeekBar>(R.id.audioFadeInSeekBar).setOnSeekBarChangeListener(object : SeekBarAdapter() {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                viewModel.updateSelectedTrackFadeIn(progress)
            }
        })

        requireView().findViewById<SeekBar>(R.id.audioFadeOutSeekBar).setOnSeekBarChangeListener(object : SeekBarAdapter() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                viewModel.updateSelectedTrackFadeOut(progress)
            }
        })

        requireView().findViewById<SeekBar>(R.id.audioVolumeSeekBar).setOnSeekBarChangeListener(object : SeekBarAdapter() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Back from percent to 0..1, e.g. 50 gives 0.5.
                viewModel.updateSelectedTrackVolume(progress / 100F)
            }
        })
    }

    /**
     * Keeps the same half-duration limit as initScreenViews, but uses the playback duration from
     * the trimmer data.
     */
    private fun changeFadeSeekBarLimits(trackDurationMs: Long) {
        requireView().findViewById<SeekBar>(R.id.audioFadeInSeekBar).max = (trackDurationMs / 2).toInt()
        requireView().findViewById<SeekBar>(R.id.audioFadeOutSeekBar).max = (trackDurationMs / 2).toInt()
    }

    /**
     * The title is set on every emission. The trimmer is set up once, guarded by isInitialized.
     * The player reloads only when the source or its equalizer differs, and the waveform is
     * applied whenever the effect carries one.
     */
    private val musicEffectObserver = Observer<EditorMusicEffect?> { musicEffect ->
        if (musicEffect != null) {
            requireView().findViewById<TextView>(R.id.editTrackName).text = musicEffect.sourceTitle
            if (!requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).isInitialized) {
                setupMusicEffect(musicEffect)
            }

            val isUrisSame = currentMusicEffect?.playUri == musicEffect.playUri

            // True only when both the URI and the filter graph match. For example, the same URI
            // with a new equalizer graph gives false, so playback restarts with the new filter.
            val isFiltersSame =
                isUrisSame && (currentMusicEffect?.equalizerEffect?.filterGraph == musicEffect.equalizerEffect?.filterGraph)

            if (!isFiltersSame) playEffect(musicEffect)

            if (musicEffect.waveData != null) {
                setupWaveData(musicEffect)
            }

            currentMusicEffect = musicEffect
        }
    }

    /**
     * Loads the effect into the player using the application context. If the trimmer is already
     * set up, its current range and cursor are sent to the view model before playback starts
     * again.
     */
    private fun playEffect(musicEffect: EditorMusicEffect) {
        viewModel.editMusicPlayer.pause()
        if (viewModel.editMusicPlayer.isPlaying()) {
            viewModel.editMusicPlayer.release()
        }
        viewModel.editMusicPlayer.setSource(requireContext().applicationContext, musicEffect)
        if (requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).isInitialized) {
            viewModel.onEditableTrackRangeChanged(requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).getRangePositionsProgress())
            viewModel.onEditableTrackCursorPosChanged(requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).getPlayerPositionProgress())
        }
        viewModel.editMusicPlayer.start()
    }

    /**
     * The start range is given as fractions of the source, e.g. start 2000, normal-speed duration
     * 5000 and source 20000 give 0.1..0.35.
     */
    private fun setupMusicEffect(musicEffect: EditorMusicEffect) {
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).init(
            viewModel.getMinContentRatio(),
            Range(
                musicEffect.startOnSourceMs.toFloat() / musicEffect.sourceDurationMs,
                musicEffect.startOnSourceMs
                    .plus(musicEffect.normalSpeedEffectDurationMs)
                    .toFloat() / musicEffect.sourceDurationMs
            )
        )
    }

    private fun setupWaveData(musicEffect: EditorMusicEffect) {
        // Supplies the waveform together with the source duration it covers.
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setContentData(musicEffect.waveData, musicEffect.sourceDurationMs)
    }

    /**
     * Formats a millisecond value with the view model's trimmerDurationFormatter.
     */
    private fun Long.toTimeText() = viewModel.trimmerDurationFormatter.format(this)

    private fun setTrimmerPositionText(contentRange: LongRange) {
        // Mode 1 shows the range start, mode 2 the range end
        val positionText: String? = when (requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).mode) {
            1 -> contentRange.first.toTimeText()
            2 -> contentRange.last.toTimeText()
            else -> null
        }

        // The label is placed at the vertical distance from the trimmer's top to the duration
        // text, in the trimmer's coordinates.
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setTrimmerPositionCoordinates(
            requireView().findViewById<TextView>(R.id.audioDurationTextView).y - requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).y
        )
        requireView().findViewById<MediaTrimmerContainerView>(R.id.trimmerView).setTrimmerPositionText(positionText)
    }

    companion object {
        const val TAG = "EditTrackBottomSheet"

        /**
         * Takes no arguments, because all the state comes from the shared view model.
         */
        fun newInstance(): EditTrackBottomSheet {

            return EditTrackBottomSheet()
        }
    }
}
